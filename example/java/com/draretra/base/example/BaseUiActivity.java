/*
 * Builds one screen from the base UI library's frame binding. The title bar's back action finishes
 * the activity, and its right text changes from Edit to Done. Below it sits a vertical column
 * holding the empty-list layout, the load-failed layout and a rounded card. The package-visible
 * fields keep the bindings, the card, the card helper and a refresh counter, so a test in the same
 * package can read what each view shows and tap it.
 */
package com.draretra.base.example;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draretra.base.databinding.ActivityHtFrameBaseBinding;
import com.draretra.base.databinding.DefaultEmptyLayoutBinding;
import com.draretra.base.databinding.DefaultLoadingFailLayoutBinding;

import cardview.CardDrawable;
import cardview.CardViewDelegate;
import cardview.CardViewImpl;

/** A word-book screen: the frame's title bar, an empty list, a failed load and a card. */
public class BaseUiActivity extends Activity {
    ActivityHtFrameBaseBinding frame;
    DefaultEmptyLayoutBinding empty;
    DefaultLoadingFailLayoutBinding fail;
    Card card;
    /**
     * Holds the card's radius, elevation and colour logic. Each of its methods takes the Card as
     * the delegate it works on.
     */
    final CardViewImpl cardImpl = new CardViewImpl();
    /**
     * Counts taps on either refresh button, since both listeners add to this one counter.
     */
    int refreshes;

    /** A card host: a text view whose background is the card's rounded rectangle. */
    static class Card extends TextView implements CardViewDelegate {
        Card(Activity activity) {
            super(activity);
            // The background starts as a white CardDrawable with radius 0. getCardBackground hands
            // this same drawable to the card helper calls in onCreate.
            setBackground(new CardDrawable(ColorStateList.valueOf(Color.WHITE), 0f));
        }

        @Override
        public Drawable getCardBackground() {
            return getBackground();
        }

        @Override
        public View getCardView() {
            return this;
        }

        @Override
        public boolean getUseCompatPadding() {
            return true;
        }

        @Override
        public boolean getPreventCornerOverlap() {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = ActivityHtFrameBaseBinding.inflate(getLayoutInflater());
        setContentView(frame.getRoot());
        frame.titleBar.setTitleText("Word book");
        frame.titleBar.setLeftBackListener(v -> finish());
        frame.titleBar.setRightTextAndListener("Edit", v -> frame.titleBar.setRightText("Done"));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, so the column fills the frame's root layout.
        frame.baseRootLayout.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Inflating with attachToParent true adds each layout to the column in turn: the empty
        // layout, then the fail layout, then the card added below them.
        empty = DefaultEmptyLayoutBinding.inflate(getLayoutInflater(), content, true);
        empty.getRoot().setEmptyTips("No saved words yet");
        empty.getRoot().getRefreshBtn().setOnClickListener(v -> refreshes++);
        fail = DefaultLoadingFailLayoutBinding.inflate(getLayoutInflater(), content, true);
        fail.getRoot().setFailText("Could not load the word list");
        fail.getRoot().getRefreshBtn().setOnClickListener(v -> refreshes++);

        card = new Card(this);
        card.setText("猫 (ねこ) cat");
        content.addView(card);
        // Sizes are given in dp and turned into pixels by the screen density. For example, at
        // density 1.5 the radius is 18 px, the maximum elevation 9 px and the elevation 6 px.
        float density = getResources().getDisplayMetrics().density;
        cardImpl.setRadius(card, 12 * density);
        cardImpl.setMaxElevation(card, 6 * density);
        cardImpl.setElevation(card, 4 * density);
        cardImpl.setCardBackgroundColor(card, ColorStateList.valueOf(Color.rgb(0xFF, 0xF3, 0xE0)));
    }
}
