/*
 * Holds typed references to the ten child views of a title-bar layout whose root is a
 * RelativeLayout. These are the back and operation images, their containers, a shadow image, two
 * title containers, the left and right operation texts and the title text. inflate creates the
 * tree from Layouts.baseTitlebarLayout and passes it to bind. bind resolves each child in a fixed
 * order and builds the binding only when every one is found.
 */
package com.draretra.base.databinding;

import res.Ids;
import res.Layouts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BaseTitlebarLayoutBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivOperationIcon;

    @NonNull
    public final RelativeLayout rlBack;

    @NonNull
    public final RelativeLayout rlOperation;

    @NonNull
    public final ImageView shadowView;

    @NonNull
    public final RelativeLayout titleBarLayout;

    @NonNull
    public final RelativeLayout titleLayout;

    @NonNull
    public final TextView tvOperationLeft;

    @NonNull
    public final TextView tvOperationRight;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null.
     */
    private BaseTitlebarLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivBack,
                                      @NonNull ImageView ivOperationIcon, @NonNull RelativeLayout rlBack,
                                      @NonNull RelativeLayout rlOperation, @NonNull ImageView shadowView,
                                      @NonNull RelativeLayout titleBarLayout, @NonNull RelativeLayout titleLayout,
                                      @NonNull TextView tvOperationLeft, @NonNull TextView tvOperationRight,
                                      @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.ivOperationIcon = ivOperationIcon;
        this.rlBack = rlBack;
        this.rlOperation = rlOperation;
        this.shadowView = shadowView;
        this.titleBarLayout = titleBarLayout;
        this.titleLayout = titleLayout;
        this.tvOperationLeft = tvOperationLeft;
        this.tvOperationRight = tvOperationRight;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BaseTitlebarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent, so the returned root is detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BaseTitlebarLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater build matching layout params, while false defers
        // attaching. The manual addView below then needs parent to be non-null.
        View root = inflater.inflate(Layouts.baseTitlebarLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BaseTitlebarLayoutBinding bind(@NonNull View rootView) {
        // A missing child leaves the block with its id in "id".
        int id;
        // Each step sets id before searching, so on a null result the break leaves the failing
        // child's id for the error message. The first missing child in this order wins: if both
        // rlBack and tvTitle are absent, the error names rlBack.
        missingId: {
            id = Ids.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = Ids.ivOperationIcon;
            ImageView ivOperationIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivOperationIcon == null) {
                break missingId;
            }

            id = Ids.rlBack;
            RelativeLayout rlBack = ViewBindings.findChildViewById(rootView, id);
            if (rlBack == null) {
                break missingId;
            }

            id = Ids.rlOperation;
            RelativeLayout rlOperation = ViewBindings.findChildViewById(rootView, id);
            if (rlOperation == null) {
                break missingId;
            }

            id = Ids.shadowView;
            // findChildViewById returns whatever type the assignment asks for, so a layout that
            // declares shadowView as something other than an ImageView fails here with
            // ClassCastException.
            ImageView shadowView = ViewBindings.findChildViewById(rootView, id);
            if (shadowView == null) {
                break missingId;
            }

            id = Ids.titleBarLayout;
            RelativeLayout titleBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (titleBarLayout == null) {
                break missingId;
            }

            id = Ids.titleLayout;
            RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
            if (titleLayout == null) {
                break missingId;
            }

            id = Ids.tvOperationLeft;
            TextView tvOperationLeft = ViewBindings.findChildViewById(rootView, id);
            if (tvOperationLeft == null) {
                break missingId;
            }

            id = Ids.tvOperationRight;
            TextView tvOperationRight = ViewBindings.findChildViewById(rootView, id);
            if (tvOperationRight == null) {
                break missingId;
            }

            id = Ids.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the inflated root is not a
            // RelativeLayout, even when every child was found.
            return new BaseTitlebarLayoutBinding((RelativeLayout) rootView, ivBack, ivOperationIcon,
                    rlBack, rlOperation, shadowView, titleBarLayout, titleLayout, tvOperationLeft,
                    tvOperationRight, tvTitle);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/name form, and it throws Resources.NotFoundException for an unknown id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
