// Stand-in for RxJava 2's ObservableOnSubscribe under the shrunk name the app calls: a(emitter) is subscribe.
package a.a;

public interface g_2<T> {
    void a(f_2<T> emitter) throws Exception;
}
