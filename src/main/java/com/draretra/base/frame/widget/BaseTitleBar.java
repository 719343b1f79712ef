/*
 * Custom title bar that inflates a fixed layout into itself when constructed and caches its child
 * views in public fields. The bar's height is set to the action bar height, and its top padding to
 * the status bar height so its content sits below that area. Left and right slots are
 * RelativeLayouts that the setters show. A setter that sets an image or text also makes its slot
 * visible, and click listeners go on the slot, not on the inner view.
 */
package com.draretra.base.frame.widget;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

import util.ViewUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tracker.ViewTracker;

public class BaseTitleBar extends FrameLayout {

    /**
     * All these views are assigned once in bindViews from the inflated layout. An id missing from
     * that layout leaves its field null.
     */
    public View shadowView;
    public ImageView leftImage;
    public TextView titleText;
    public TextView leftText;
    public TextView rightText;

    public ImageView rightImage;

    public RelativeLayout rightLayout;
    public RelativeLayout leftLayout;
    public RelativeLayout titleLayout;

    public View titleBarView;

    /**
     * Only this two-argument constructor exists, so the bar is meant to be created from XML. The
     * layout is inflated before any setter can run.
     */
    public BaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public final void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null parent drops the root's XML layout params, so addView gives it
        // FrameLayout's default match-parent params.
        View view = inflater.inflate(LayoutIds.base_title_bar, null);
        this.addView(view);
        bindViews(view);
    }

    public final void bindViews(View v) {
        leftLayout = v.findViewById(ViewIds.left_layout);
        rightLayout = v.findViewById(ViewIds.right_layout);
        titleLayout = v.findViewById(ViewIds.title_layout);
        titleText = v.findViewById(ViewIds.title_text);
        leftImage = v.findViewById(ViewIds.left_image);
        rightImage = v.findViewById(ViewIds.right_image);
        titleBarView = v.findViewById(ViewIds.title_bar);
        shadowView = v.findViewById(ViewIds.shadow);
        rightText = v.findViewById(ViewIds.right_text);
        leftText = v.findViewById(ViewIds.left_text);
        // These params require title_bar's parent to be a RelativeLayout; the width matches the parent
        // and height is the action bar height.
        titleBarView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.getActionBarHeight(getContext())));
        // The padding pushes the children down inside a bar whose height is fixed, so they get
        // what remains. For example, a 56px bar with 24px of padding leaves 32px.
        titleBarView.setPadding(0, ViewUtils.getStatusBarHeight(getContext()), 0, 0);
        ViewTracker.getInstance().flush();

    }


    /**
     * The drawable is set as the image's background, not its source, so it stretches to the view's
     * size. A null listener keeps any listener the left slot already had.
     */
    public void setLeftImage(int drawableId, OnClickListener onClickListener) {
        leftImage.setVisibility(VISIBLE);
        leftLayout.setVisibility(VISIBLE);
        leftImage.setBackgroundResource(drawableId);
        if (onClickListener != null) {
            leftLayout.setOnClickListener(onClickListener);
        }
    }

    public void setRightText(int resourceId) {
        setRightTextById(resourceId, null);
    }

    /**
     * Resolves a string resource id and delegates, so an unknown id throws
     * Resources.NotFoundException.
     */
    public void setRightTextById(int resourceId, OnClickListener onClickListener) {
        String text = getContext().getResources().getString(resourceId);
        setRightTextAndListener(text, onClickListener);
    }

    public void setRightText(String text) {
        setRightTextAndListener(text, null);
    }

    /**
     * Shows both the right slot and its text. The listener goes on the whole slot, and null leaves
     * any earlier listener in place.
     */
    public void setRightTextAndListener(String text, OnClickListener onClickListener) {
        rightLayout.setVisibility(VISIBLE);
        rightText.setVisibility(VISIBLE);
        rightText.setText(text);
        if (onClickListener != null) {
            rightLayout.setOnClickListener(onClickListener);
        }
    }


    public ImageView getLeftImage() {
        return leftImage;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public TextView getRightTextView(){
        return rightText;
    }

    public View getRightView() {
        return rightLayout;
    }

    public View getTitleBar() {
        return titleBarView;
    }

    public RelativeLayout getTitleLayout() {
        return titleLayout;
    }

    public TextView getTitleTv() {
        return titleText;
    }

    /**
     * Equivalent to setLeftImage with the back icon.
     */
    public void setLeftBackListener(OnClickListener listener) {
        ViewTracker.getInstance().flush();
        setLeftImage(DrawableIds.back_icon, listener);
    }

    /**
     * Shows the left slot without changing the visibility of its image or text.
     */
    public void setLeftListener(OnClickListener onClickListener) {
        leftLayout.setVisibility(VISIBLE);
        if (onClickListener != null) {
            leftLayout.setOnClickListener(onClickListener);
        }
    }

    public void setLeftTextColor(int color) {
        leftText.setTextColor(color);
    }

    public void setLeftTextLP(RelativeLayout.LayoutParams layoutParams) {
        leftText.setLayoutParams(layoutParams);
    }

    public void setLeftTextState(boolean enabled) {
        leftText.setEnabled(enabled);
    }

    public void setRightListener(OnClickListener onClickListener) {
        rightLayout.setVisibility(VISIBLE);
        if (onClickListener != null) {
            rightLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Takes a resolved color int, not a resource id.
     */
    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    public void setRightTextColor(ColorStateList colors) {
        rightText.setTextColor(colors);
    }

    public void setRightTextLP(RelativeLayout.LayoutParams layoutParams) {
        rightText.setLayoutParams(layoutParams);
    }

    public void setRightTextState(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    public void setShadowBackground(int resId) {
        shadowView.setBackgroundResource(resId);
    }

    public void setTitleBarBackground(int resId) {
        titleBarView.setBackgroundResource(resId);
    }

    public void setTitleBarBackground(Drawable drawable) {
        titleBarView.setBackground(drawable);
    }

    /**
     * Takes a color resource id and resolves it through ContextCompat, unlike the text color
     * setters for the left and right text.
     */
    public void setTitleBarBackgroundColor(int color) {
        titleBarView.setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }

    public void setTitleText(int resourceId) {
        String title = getResources().getString(resourceId);
        setTitleText(title);
    }

    public void setTitleText(String title) {
        titleText.setVisibility(VISIBLE);
        titleText.setText(title);
    }

    /**
     * Also takes a color resource id, resolved the same way as the background color.
     */
    public void setTitleTextColor(int color) {
        titleText.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * The size is in scaled pixels, so it follows the user's font scale.
     */
    public void setTitleTextSize(int size) {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
