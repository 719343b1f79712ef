// Stand-in for AndroidX lifecycle's Observer under its obfuscated name (LiveData is AAR-only).
package androidx.lifecycle;

public interface s_2<T> {
    void onChanged(T value);
}
