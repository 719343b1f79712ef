// Stand-in for AndroidX lifecycle's MutableLiveData (LiveData is AAR-only): postValue, observeForever,
// removeObserver.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MutableLiveData<T> {
    private final List<Observer<? super T>> observers = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile T value;
    private volatile boolean set;

    /** Sets the value and tells every observer on the main thread: at once there, posted there from others. */
    public void postValue(final T newValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> postValue(newValue));
            return;
        }
        value = newValue;
        set = true;
        for (Observer<? super T> observer : observers) {
            observer.onChanged(newValue);
        }
    }

    /** Observes forever; a value already set is delivered at once, as LiveData does. */
    public void observeForever(Observer<? super T> observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        if (set) {
            observer.onChanged(value);
        }
    }

    public void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }
}
