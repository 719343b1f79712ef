/*
 * Abstract base for the view shown when a list has no content. Subclasses bind their child views
 * in initViews, which runs from onFinishInflate once the XML children exist. They also supply
 * setters for the image and tip text and an optional refresh button.
 */
package com.draretra.base.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

/**
 * <p>Description : 列表空布局
 */
public abstract class BaseEmptyLayout extends RelativeLayout {
    public BaseEmptyLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseEmptyLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置空布局图片
     */
    public abstract void setEmptyImgRes(@DrawableRes int emptyImgRes);

    /**
     * 设置空文案
     */
    public abstract void setEmptyTips(String tips);

    /**
     * 获取空内容布局
     */
    public View getEmptyLayout() {
        // Defaults to the whole layout, and a subclass may return an inner child instead.
        return this;
    }

    /**
     * 获取刷新按钮
     */
    @Nullable
    public abstract View getRefreshBtn();

    /**
     * 初始化view
     */
    public abstract void initViews();

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }
}
