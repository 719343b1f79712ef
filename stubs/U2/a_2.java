// Stand-in for Glide's CustomTarget (obfuscated name kept as called).
package U2;

import android.graphics.drawable.Drawable;

public abstract class a_2 {
    /** onResourceReady. */
    public abstract void b(Object resource, V2.b_2 transition);

    /** onLoadCleared. */
    public abstract void g(Drawable placeholder);
}
