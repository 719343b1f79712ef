/*
 * Default failure view. It binds an image, a text and a refresh button by id after inflation, and
 * its setters write straight into them. Its reload layout is a child found by id and is null when
 * absent.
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

public class DefaultFailLayout extends BaseFailLayout {
    public ImageView failImage;
    public TextView failText;
    public Button refreshButton;

    public DefaultFailLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews() {
        // Runs from the base onFinishInflate, so these fields are set before the base checks
        // getRefreshBtn.
        failImage = findViewById(ViewIds.state_image);
        failText = findViewById(ViewIds.state_text);
        refreshButton = findViewById(ViewIds.fail_refresh_btn);
    }

    @Override
    public View getRefreshBtn() {
        return refreshButton;
    }


    @Nullable
    @Override
    public View getReloadLayout() {
        return findViewById(ViewIds.reload_layout);
    }

    @Override
    public void onFinishInflate() {
        // super binds the child views first. getReloadLayout does a fresh lookup on every call
        // instead of caching the result.
        super.onFinishInflate();
        if (getReloadLayout() != null) {
            getContext();
        }
    }

    @Override
    public void setFailImgRes(int emptyImgRes) {
        failImage.setImageResource(emptyImgRes);
    }

    @Override
    public void setFailText(String tips) {
        failText.setText(tips);
    }
}
