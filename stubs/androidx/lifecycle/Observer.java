// Stand-in for AndroidX lifecycle's Observer (LiveData is AAR-only).
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
