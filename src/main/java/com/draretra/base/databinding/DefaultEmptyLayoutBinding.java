/*
 * Binds an empty-state layout whose root is a DefaultEmptyLayout holding a container, a failure
 * image, a tips text and a refresh button. inflate builds the tree from Layouts.defaultEmptyLayout
 * and hands it to bind. bind resolves the four children in order and stops at the first missing
 * one, throwing with that id's resource name. Otherwise it wraps them together with the root.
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

import com.draretra.base.frame.widget.DefaultEmptyLayout;

public final class DefaultEmptyLayoutBinding implements ViewBinding {
    /**
     * getRoot returns this with the DefaultEmptyLayout type, so callers can use that class's own
     * methods without a cast.
     */
    @NonNull
    private final DefaultEmptyLayout rootView;

    @NonNull
    public final LinearLayout emptyLayout;

    @NonNull
    public final ImageView loadFailImgView;

    @NonNull
    public final TextView loadFailTipsView;

    @NonNull
    public final Button refreshBtn;

    private DefaultEmptyLayoutBinding(@NonNull DefaultEmptyLayout rootView,
                                      @NonNull LinearLayout emptyLayout, @NonNull ImageView loadFailImgView,
                                      @NonNull TextView loadFailTipsView, @NonNull Button refreshBtn) {
        this.rootView = rootView;
        this.emptyLayout = emptyLayout;
        this.loadFailImgView = loadFailImgView;
        this.loadFailTipsView = loadFailTipsView;
        this.refreshBtn = refreshBtn;
    }

    @Override
    @NonNull
    public DefaultEmptyLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DefaultEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with no parent and attachToParent false.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DefaultEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(Layouts.defaultEmptyLayout, parent, false);
        // Attaching happens after inflation, so parent must be non-null whenever attachToParent is
        // true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DefaultEmptyLayoutBinding bind(@NonNull View rootView) {
        // A missing child leaves the block with its id in "id".
        int id;
        missingId: {
            // Order matters only for error reporting. With both loadFailImgView and refreshBtn
            // absent, id holds loadFailImgView when the break fires, so that name appears in the
            // message.
            id = Ids.emptyLayout;
            LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
            if (emptyLayout == null) {
                break missingId;
            }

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

            id = Ids.refreshBtn;
            Button refreshBtn = ViewBindings.findChildViewById(rootView, id);
            if (refreshBtn == null) {
                break missingId;
            }

            // The root is cast only here, after all lookups succeed. A root of another type
            // therefore fails with ClassCastException rather than a missing-view error.
            return new DefaultEmptyLayoutBinding((DefaultEmptyLayout) rootView, emptyLayout,
                    loadFailImgView, loadFailTipsView, refreshBtn);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
