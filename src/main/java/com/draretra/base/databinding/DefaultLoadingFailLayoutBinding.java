/*
 * Binds a load-failure layout rooted at a DefaultFailLayout that contains a button, a failure
 * image, a tips text and a reload container. inflate builds the tree from
 * Layouts.defaultLoadingFailLayout and passes it to bind. bind checks the button first, then takes
 * the root itself as defaultFailLayout, then finds the remaining three children. It throws with
 * the resource name of the first missing id.
 */
package com.draretra.base.databinding;

import res.Ids;
import res.Layouts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draretra.base.frame.widget.DefaultFailLayout;

public final class DefaultLoadingFailLayoutBinding implements ViewBinding {
    /**
     * Same object as defaultFailLayout; this copy is the one getRoot returns.
     */
    @NonNull
    private final DefaultFailLayout rootView;

    @NonNull
    public final Button btn;

    @NonNull
    public final DefaultFailLayout defaultFailLayout;

    @NonNull
    public final ImageView loadFailImgView;

    @NonNull
    public final TextView loadFailTipsView;

    @NonNull
    public final LinearLayout reloadLayout;

    private DefaultLoadingFailLayoutBinding(@NonNull DefaultFailLayout rootView, @NonNull Button btn,
                                            @NonNull DefaultFailLayout defaultFailLayout,
                                            @NonNull ImageView loadFailImgView,
                                            @NonNull TextView loadFailTipsView,
                                            @NonNull LinearLayout reloadLayout) {
        this.rootView = rootView;
        this.btn = btn;
        this.defaultFailLayout = defaultFailLayout;
        this.loadFailImgView = loadFailImgView;
        this.loadFailTipsView = loadFailTipsView;
        this.reloadLayout = reloadLayout;
    }

    @Override
    @NonNull
    public DefaultFailLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DefaultLoadingFailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent, so the returned root is detached and has no parent-derived
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DefaultLoadingFailLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(Layouts.defaultLoadingFailLayout, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true, since the inflater above
            // never attaches.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DefaultLoadingFailLayoutBinding bind(@NonNull View rootView) {
        // A missing child leaves the block with its id in "id".
        int id;
        missingId: {
            // btn is checked before the root cast, so a layout missing the button reports the
            // button id even when the root is also the wrong type.
            id = Ids.btn;
            Button btn = ViewBindings.findChildViewById(rootView, id);
            if (btn == null) {
                break missingId;
            }

            // Unlike the other children this is the root itself, so no lookup or null check
            // applies. A root that is not a DefaultFailLayout throws ClassCastException here.
            DefaultFailLayout defaultFailLayout = (DefaultFailLayout) rootView;

            id = Ids.loadFailImgView;
            ImageView loadFailImgView = ViewBindings.findChildViewById(rootView, id);
            if (loadFailImgView == null) {
                break missingId;
            }

            id = Ids.loadFailTipsView;
            TextView loadFailTipsView = ViewBindings.findChildViewById(rootView, id);
            if (loadFailTipsView == null) {
                break missingId;
            }

            id = Ids.reloadLayout;
            LinearLayout reloadLayout = ViewBindings.findChildViewById(rootView, id);
            if (reloadLayout == null) {
                break missingId;
            }

            return new DefaultLoadingFailLayoutBinding((DefaultFailLayout) rootView, btn,
                    defaultFailLayout, loadFailImgView, loadFailTipsView, reloadLayout);
        }
        // id still holds the last value assigned before the break. For example, it is reloadLayout
        // if the first three lookups succeeded and the container was absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
