/*
 * A Robolectric JUnit test that builds BaseUiActivity and reads its package-visible fields. It
 * prints the title bar, both layouts and the card's measurements, then performs clicks and prints
 * what changed. It prints rather than asserts, so it fails only if a call throws.
 */
package com.draretra.base.example;

import android.view.View;

import com.draretra.base.frame.widget.BaseTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts BaseUiActivity, prints what its views show, then taps the right text, the refresh buttons and back. */
@RunWith(RobolectricTestRunner.class)
public class BaseUiSession {
    @Test
    public void run() {
        // setup runs the activity through create and resume, so onCreate has built every view read
        // below.
        BaseUiActivity activity = Robolectric.buildActivity(BaseUiActivity.class).setup().get();
        BaseTitleBar bar = activity.frame.titleBar;
        System.out.println("title bar: title \"" + bar.getTitleTv().getText() + "\", right text \""
                + bar.getRightTextView().getText() + "\", back icon "
                + (bar.getLeftImage().getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", height " + bar.getTitleBar().getLayoutParams().height + " px");
        System.out.println("empty layout: tips \"" + activity.empty.loadFailTipsView.getText() + "\", button \""
                + activity.empty.refreshBtn.getText() + "\"");
        System.out.println("fail layout: text \"" + activity.fail.loadFailTipsView.getText() + "\", button \""
                + activity.fail.btn.getText() + "\"");
        // The card's values are read back, in pixels, through the same CardViewImpl that set them,
        // with the card as delegate. The colour is the state list's default as hex, alpha first;
        // for example, opaque rgb(FF, F3, E0) prints as fffff3e0.
        System.out.println("card \"" + activity.card.getText() + "\": radius "
                + activity.cardImpl.getRadius(activity.card) + " px, minimum width "
                + activity.cardImpl.getMinimumWidth(activity.card) + " px, minimum height "
                + activity.cardImpl.getMinimumHeight(activity.card) + " px, elevation "
                + activity.cardImpl.getElevation(activity.card) + " px, max elevation "
                + activity.cardImpl.getMaxElevation(activity.card) + " px, colour #"
                + Integer.toHexString(activity.cardImpl.getCardBackgroundColor(activity.card).getDefaultColor()));

        // The right view's click runs the listener set in onCreate, which replaces the right text.
        bar.getRightView().performClick();
        System.out.println("tap right text -> \"" + bar.getRightTextView().getText() + "\"");
        activity.empty.refreshBtn.performClick();
        activity.fail.btn.performClick();
        // Each of the two buttons adds one, so 2 is printed when both listeners fired.
        System.out.println("tap both refresh buttons -> " + activity.refreshes + " refreshes");
        // If leftLayout's click reaches the back listener set in onCreate, finish() has run and
        // isFinishing prints true.
        bar.leftLayout.performClick();
        System.out.println("tap back -> activity finishing: " + activity.isFinishing());
    }
}
