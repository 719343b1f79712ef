/*
 * Declares the operations a card implementation provides. Every method except initStatic takes the
 * CardViewDelegate to act on, rather than holding the card itself.
 */
package cardview;

import android.content.res.ColorStateList;

public interface CardImpl {

    /**
     * In CardViewImpl, refreshPadding and updatePadding both re-apply the stored padding using the
     * delegate's current flags.
     */
    void refreshPadding(CardViewDelegate cardView);

    ColorStateList getCardBackgroundColor(CardViewDelegate cardView);

    void setCardBackgroundColor(CardViewDelegate cardView,
            ColorStateList color);

    float getMinimumWidth(CardViewDelegate cardView);

    float getMinimumHeight(CardViewDelegate cardView);

    void updatePadding(CardViewDelegate cardView);

    void setMaxElevation(CardViewDelegate cardView, float maxElevation);

    float getMaxElevation(CardViewDelegate cardView);

    float getRadius(CardViewDelegate cardView);

    void setRadius(CardViewDelegate cardView, float radius);

    void setElevation(CardViewDelegate cardView, float elevation);

    float getElevation(CardViewDelegate cardView);

    void initStatic();
}
