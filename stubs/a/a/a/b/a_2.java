// Stand-in for RxAndroid's AndroidSchedulers under the shrunk name the app calls: a() is mainThread(), handed on to RxAndroid.
package a.a.a.b;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class a_2 {
    public static Scheduler a() {
        return AndroidSchedulers.mainThread();
    }
}
