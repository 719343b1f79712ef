/*
 * Tests CardViewImpl through a minimal CardViewDelegate. Its card is a plain View with a
 * CardDrawable background, and the drawable's outline shows the insets that were applied. Compat
 * padding is always on. preventCornerOverlap is a field, so the test can switch it off before
 * calling updatePadding again.
 */
package cardview;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each CardViewImpl operation works on the card's rounded background. */
@RunWith(RobolectricTestRunner.class)
public class CardViewImplTest {
    private final View view = new View(RuntimeEnvironment.getApplication());
    private boolean preventCornerOverlap = true;

    private final CardViewDelegate card = new CardViewDelegate() {
        @Override
        public Drawable getCardBackground() {
            return view.getBackground();
        }

        @Override
        public View getCardView() {
            return view;
        }

        @Override
        public boolean getUseCompatPadding() {
            return true;
        }

        @Override
        public boolean getPreventCornerOverlap() {
            return preventCornerOverlap;
        }
    };

    /**
     * Reads the background drawable's outline as a rectangle, which reflects the insets
     * CardViewImpl applied to the 100 × 100 bounds.
     */
    private Rect outline() {
        Outline outline = new Outline();
        view.getBackground().getOutline(outline);
        Rect rect = new Rect();
        outline.getRect(rect);
        return rect;
    }

    @Test
    public void radiusPaddingAndElevation() {
        view.setBackground(new CardDrawable(ColorStateList.valueOf(Color.WHITE), 4f));
        view.getBackground().setBounds(0, 0, 100, 100);
        CardViewImpl impl = new CardViewImpl();

        impl.setRadius(card, 8f);
        assertEquals(8f, impl.getRadius(card), 0f);
        // The minimum width and height are twice the radius: 2 × 8 = 16.
        assertEquals(16f, impl.getMinimumWidth(card), 0f);
        assertEquals(16f, impl.getMinimumHeight(card), 0f);

        // Compat padding insets the rectangle by the elevation, 1.5 times vertically, plus the
        // corner's reach while corners must not overlap the content.
        impl.setMaxElevation(card, 6f);
        // With elevation 6 and radius 8, the corner reach is about (1 − cos 45°) × 8 ≈ 2.3.
        // Sideways the inset is 6 + 2.3 ≈ 8, and vertically it is 6 × 1.5 = 9, plus 2.3, ≈ 11.
        // That gives 8..92 and 11..89.
        assertEquals(new Rect(8, 11, 92, 89), outline());
        preventCornerOverlap = false;
        impl.updatePadding(card);
        // With overlap allowed, only the elevation insets remain: 6 sideways and 9 vertically.
        assertEquals(new Rect(6, 9, 94, 91), outline());

        impl.setElevation(card, 3f);
        // setElevation is applied directly to the view's own elevation.
        assertEquals(3f, view.getElevation(), 0f);
    }
}
