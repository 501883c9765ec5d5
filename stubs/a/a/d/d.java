// Stand-in for RxJava 2's Consumer under the shrunk name the app calls: a(value) is accept.
package a.a.d;

public interface d<T> {
    void a(T value) throws Exception;
}
