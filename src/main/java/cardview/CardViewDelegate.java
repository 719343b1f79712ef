/*
 * Gives a card implementation the view, its background drawable, and the two flags that decide the
 * background's insets.
 */
package cardview;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface CardViewDelegate {

    Drawable getCardBackground();

    View getCardView();

    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();
}
