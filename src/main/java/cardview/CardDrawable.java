package cardview;

import android.graphics.drawable.Drawable;

/**
 * Adds no members; it only types getCardDrawable's return value.
 */
public abstract class CardDrawable extends Drawable {
}
