// Stand-in for an R8-synthesized cast helper: a cast to a class that is never instantiated.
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
