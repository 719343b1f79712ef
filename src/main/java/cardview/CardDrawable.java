/*
 * Paints a card background as an anti-aliased, dithered round rectangle and reports a rounded copy
 * of it as the outline. Changes to the radius, padding settings or bounds all pass through
 * updateBounds, which rebuilds the float rectangle used by draw and the int rectangle used by
 * getOutline, keeping the two in step. setColor resolves the colour from a ColorStateList against
 * the drawable's state at the moment it is called.
 */
package cardview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The card's background: a rounded rectangle in one colour, inset by the padding that the maximum
 * elevation asks for when the card uses compat padding.
 */
public class CardDrawable extends Drawable {
    // A corner's arc lies (1 - cos 45°) x radius inside its bounding square.
    private static final double COS_45 = Math.cos(Math.toRadians(45));

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF boundsF = new RectF();
    /**
     * Integer copy of boundsF for getOutline, since Outline.setRoundRect takes a Rect.
     */
    private final Rect boundsI = new Rect();
    private float radius;
    /**
     * CardViewImpl stores the card's maximum elevation here and reads it back as getMaxElevation.
     */
    private float padding;
    private boolean insetForPadding;
    private boolean insetForRadius;
    private ColorStateList background;

    /**
     * Padding starts at 0 with both inset flags false, so until setPadding runs the rectangle
     * fills the bounds.
     */
    public CardDrawable(ColorStateList backgroundColor, float radius) {
        this.radius = radius;
        setColor(backgroundColor);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        updateBounds(getBounds());
        invalidateSelf();
    }

    public float getRadius() {
        return radius;
    }

    public void setPadding(float padding, boolean insetForPadding, boolean insetForRadius) {
        this.padding = padding;
        this.insetForPadding = insetForPadding;
        this.insetForRadius = insetForRadius;
        updateBounds(getBounds());
        invalidateSelf();
    }

    public float getPadding() {
        return padding;
    }

    public void setColor(ColorStateList color) {
        // A null list becomes transparent, so getColor never returns null.
        background = color == null ? ColorStateList.valueOf(Color.TRANSPARENT) : color;
        paint.setColor(background.getColorForState(getState(), background.getDefaultColor()));
        invalidateSelf();
    }

    public ColorStateList getColor() {
        return background;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, radius, radius, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    private void updateBounds(Rect bounds) {
        boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        if (insetForPadding) {
            // Example with padding 4, radius 8 and both flags set: corner = (1 - 0.7071) x 8 ≈
            // 2.34, so 100 x 100 bounds shrink by 6.34 on the left and right and by 8.34 at the
            // top and bottom, giving 6.34..93.66 by 8.34..91.66.
            float corner = insetForRadius ? (float) ((1 - COS_45) * radius) : 0;
            float horizontal = padding + corner;
            float vertical = padding * 1.5f + corner;
            boundsF.inset(horizontal, vertical);
        }
        // Rounds each edge to the nearest int, which turns the example above into Rect(6, 8, 94,
        // 92).
        boundsF.round(boundsI);
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(boundsI, radius);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
