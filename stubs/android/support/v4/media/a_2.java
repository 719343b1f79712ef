// Stand-in for the cast helper of the jsr310 conversion functions: a cast to a class that is never instantiated,
// so every value but null fails it.
package android.support.v4.media;

public final class a_2 {
    private a_2() {
    }

    public static void a(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
