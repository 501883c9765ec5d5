// Stand-in for RxJava 2's Schedulers under the shrunk name the app calls: a() is io(), handed on to RxJava 2.
package a.a.h;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {
    public static Scheduler a() {
        return Schedulers.io();
    }
}
