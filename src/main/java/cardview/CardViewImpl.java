package cardview;

import android.content.res.ColorStateList;

/**
 * Elevation goes straight to the card's View; every other property calls getCardDrawable first.
 */
public class CardViewImpl implements CardImpl {
    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        getCardDrawable(cardView);
        throw null;
    }

    @Override
    public void initStatic() {

    }

    @Override
    public float getRadius(CardViewDelegate cardView) {
        getCardDrawable(cardView);
        throw null;
    }

    @Override
    public void setElevation2(CardViewDelegate cardView, float elevation) {
        // Elevation is stored on the View itself, so getElevation2 reads back whatever the View
        // holds.
        cardView.getCardView().setElevation(elevation);
    }

    @Override
    public float getElevation2(CardViewDelegate cardView) {
        return cardView.getCardView().getElevation();
    }

    @Override
    public void updatePadding(CardViewDelegate cardView) {
        // This re-applies the current maximum elevation; setMaxElevation is what reads the
        // compat-padding and corner-overlap flags. refreshPadding does the same.
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardView, float maxElevation) {
        getCardDrawable(cardView);
        cardView.getUseCompatPadding();
        cardView.getPreventCornerOverlap();
        throw null;
    }

    @Override
    public float getMaxElevation(CardViewDelegate cardView) {
        getCardDrawable(cardView);
        throw null;
    }

    @Override
    public float getMinimumWidth(CardViewDelegate cardView) {
        // The width leaves room for two corners, so a radius of 8 gives a minimum width of 16.
        return getRadius(cardView) * 2;
    }

    @Override
    public float getMinimumHeight(CardViewDelegate cardView) {
        return getRadius(cardView) * 2;
    }

    @Override
    public void setCardBackgroundColor(CardViewDelegate cardView, ColorStateList color) {
        getCardDrawable(cardView);
        throw null;
    }

    @Override
    public ColorStateList getCardBackgroundColor(CardViewDelegate cardView) {
        getCardDrawable(cardView);
        throw null;
    }

    @Override
    public void refreshPadding(CardViewDelegate cardView) {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    public final CardDrawable getCardDrawable(CardViewDelegate cardView) {
        // The background is only handed on; no drawable is returned.
        android.support.v4.media.a_2.a(cardView.getCardBackground());
        return null;
    }
}
