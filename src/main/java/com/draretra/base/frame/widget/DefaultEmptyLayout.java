/*
 * Default empty-state view. After inflation it looks up an image, a tip text and a refresh button
 * by id, and its setters write straight into them. Its empty layout is an inner child found by id
 * rather than the view itself.
 */
package com.draretra.base.frame.widget;

import resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DefaultEmptyLayout extends BaseEmptyLayout {
    public ImageView emptyImage;
    public TextView emptyTips;
    public Button refreshButton;

    public DefaultEmptyLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews() {
        // state_image and state_text are the same ids the failure layout uses. If the XML lacks
        // empty_refresh_btn, refreshButton stays null and getRefreshBtn returns null.
        emptyImage = findViewById(ViewIds.state_image);
        emptyTips = findViewById(ViewIds.state_text);
        refreshButton = findViewById(ViewIds.empty_refresh_btn);
    }

    @Override
    public View getEmptyLayout() {
        return findViewById(ViewIds.empty_layout);
    }

    @Override
    public View getRefreshBtn() {
        return refreshButton;
    }

    @Override
    public void setEmptyImgRes(int emptyImgRes) {
        emptyImage.setImageResource(emptyImgRes);
    }

    @Override
    public void setEmptyTips(String tips) {
        emptyTips.setText(tips);
    }
}
