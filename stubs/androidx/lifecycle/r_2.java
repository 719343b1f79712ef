// Stand-in for AndroidX lifecycle's MutableLiveData under its obfuscated name (LiveData is AAR-only):
// l = set/post the value, i = observeForever, m = removeObserver.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class r_2<T> {
    private final List<s_2<? super T>> observers = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile T value;
    private volatile boolean set;

    /** Sets the value and tells every observer, on the main thread (posted there from others). */
    public void l(final T newValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> l(newValue));
            return;
        }
        value = newValue;
        set = true;
        for (s_2<? super T> observer : observers) {
            observer.onChanged(newValue);
        }
    }

    /** Observes forever; a value already set is delivered at once, as LiveData does. */
    public void i(s_2<? super T> observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        if (set) {
            observer.onChanged(value);
        }
    }

    public void m(s_2<? super T> observer) {
        observers.remove(observer);
    }
}
