/*
 * Abstract base for the view shown when loading fails, built the same way as the empty-state base.
 * initViews binds children after inflation, and subclasses supply the image and text setters and a
 * refresh button that may be null.
 */
package com.draretra.base.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

public abstract class BaseFailLayout extends RelativeLayout {

    public BaseFailLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFailLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置错误布局图片
     */
    public abstract void setFailImgRes(@DrawableRes int emptyImgRes);

    /**
     * 设置错误文案
     */
    public abstract void setFailText(String tips);

    /**
     * 获取刷新按钮
     */
    @Nullable
    public abstract View getRefreshBtn();

    /** 获取错误内容布局 */
    @Nullable
    public View getReloadLayout() {
        // Returns the whole layout by default. A subclass may look up an inner child instead, so
        // callers must allow null.
        return this;
    }


    /**
     * 初始化view
     */
    public abstract void initViews();

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // initViews must run before getRefreshBtn, because a subclass such as the default one
        // returns a field that initViews assigns.
        initViews();
        if (getRefreshBtn() != null) {
            getContext();
        }
    }
}
