// Stand-in for RxJava 2's Observable under the shrunk names the app calls, handed on to RxJava 2:
// a(source) is create, b(scheduler) subscribeOn, a(scheduler) observeOn, a(consumer) subscribe.
package a.a;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class e_2<T> {
    private final Observable<T> observable;

    private e_2(Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> e_2<T> a(final g_2<T> source) {
        return new e_2<>(Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
                source.a(new f_2<T>() {
                    @Override
                    public void a(T value) {
                        emitter.onNext(value);
                    }
                });
            }
        }));
    }

    public e_2<T> b(Scheduler scheduler) {
        return new e_2<>(observable.subscribeOn(scheduler));
    }

    public e_2<T> a(Scheduler scheduler) {
        return new e_2<>(observable.observeOn(scheduler));
    }

    public Disposable a(final a.a.d.d<T> consumer) {
        return observable.subscribe(new Consumer<T>() {
            @Override
            public void accept(T value) throws Exception {
                consumer.a(value);
            }
        });
    }
}
