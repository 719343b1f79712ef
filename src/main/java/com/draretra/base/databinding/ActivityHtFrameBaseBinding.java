/*
 * Binds a frame layout whose root is itself the base root layout and which must contain a
 * BaseTitleBar child. inflate builds the view tree from Layouts.activityHtFrameBase and hands it
 * to bind. bind looks up the child by id and, if it cannot find it, throws with the resource name
 * of that id.
 */
package com.draretra.base.databinding;

import res.Ids;
import res.Layouts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draretra.base.frame.widget.BaseTitleBar;

public final class ActivityHtFrameBaseBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout baseRootLayout;

    @NonNull
    public final BaseTitleBar titleBar;

    private ActivityHtFrameBaseBinding(@NonNull FrameLayout rootView,
                                       @NonNull FrameLayout baseRootLayout, @NonNull BaseTitleBar titleBar) {
        this.rootView = rootView;
        this.baseRootLayout = baseRootLayout;
        this.titleBar = titleBar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHtFrameBaseBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so no parent-derived layout params are applied and the root
        // stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHtFrameBaseBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told never to attach, and attaching is done by hand below. A true
        // attachToParent therefore needs a non-null parent.
        View root = inflater.inflate(Layouts.activityHtFrameBase, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHtFrameBaseBinding bind(@NonNull View rootView) {
        // A missing child leaves the block with its id in "id".
        int id;
        missingId: {
            // The root serves as both rootView and baseRootLayout. This cast throws
            // ClassCastException before any lookup if the layout's root is not a FrameLayout.
            FrameLayout baseRootLayout = (FrameLayout) rootView;

            id = Ids.titleBar;
            BaseTitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            return new ActivityHtFrameBaseBinding((FrameLayout) rootView, baseRootLayout, titleBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
