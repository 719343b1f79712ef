// Stand-in for Glide's CustomTarget.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

/**
 * Unlike Glide's class, this implements no Target interface and has no size constructor.
 */
public abstract class CustomTarget<Z> {
    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);

    public abstract void onLoadCleared(Drawable placeholder);
}
