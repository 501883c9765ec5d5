// Stand-in for RxJava 2's ObservableEmitter under the shrunk name the app calls: a(value) is onNext.
package a.a;

public interface f_2<T> {
    void a(T value);
}
