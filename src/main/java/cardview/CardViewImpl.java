/*
 * Implements the card operations by passing each one to the view or to its CardDrawable
 * background, and keeps no state of its own. Radius, colour and padding live on the drawable, and
 * elevation lives on the view. The maximum elevation is stored as the drawable's padding;
 * updatePadding and refreshPadding re-apply it so that changed compat-padding or corner-overlap
 * flags take effect.
 */
package cardview;

import android.content.res.ColorStateList;

public class CardViewImpl implements CardImpl {
    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        getCardDrawable(cardView).setRadius(radius);
    }

    @Override
    public void initStatic() {

    }

    @Override
    public float getRadius(CardViewDelegate cardView) {
        return getCardDrawable(cardView).getRadius();
    }

    @Override
    public void setElevation(CardViewDelegate cardView, float elevation) {
        // Elevation is stored on the View itself, so getElevation reads back whatever the View
        // holds.
        cardView.getCardView().setElevation(elevation);
    }

    @Override
    public float getElevation(CardViewDelegate cardView) {
        return cardView.getCardView().getElevation();
    }

    @Override
    public void updatePadding(CardViewDelegate cardView) {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardView, float maxElevation) {
        // useCompatPadding decides whether the drawable is inset at all, and preventCornerOverlap
        // decides whether the corner term is added. Both are read at this call, so a later flag
        // change needs another call.
        getCardDrawable(cardView).setPadding(maxElevation, cardView.getUseCompatPadding(),
                cardView.getPreventCornerOverlap());
    }

    @Override
    public float getMaxElevation(CardViewDelegate cardView) {
        return getCardDrawable(cardView).getPadding();
    }

    @Override
    public float getMinimumWidth(CardViewDelegate cardView) {
        // A radius of 8 gives a minimum of 16, room for two corners side by side.
        return getRadius(cardView) * 2;
    }

    @Override
    public float getMinimumHeight(CardViewDelegate cardView) {
        return getRadius(cardView) * 2;
    }

    @Override
    public void setCardBackgroundColor(CardViewDelegate cardView, ColorStateList color) {
        getCardDrawable(cardView).setColor(color);
    }

    @Override
    public ColorStateList getCardBackgroundColor(CardViewDelegate cardView) {
        return getCardDrawable(cardView).getColor();
    }

    @Override
    public void refreshPadding(CardViewDelegate cardView) {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    /**
     * The cast throws ClassCastException if the background is any other Drawable, so every method
     * here needs a CardDrawable background.
     */
    public final CardDrawable getCardDrawable(CardViewDelegate cardView) {
        // The card's background is the rounded-rectangle drawable that holds radius, padding and colour.
        return (CardDrawable) cardView.getCardBackground();
    }
}
