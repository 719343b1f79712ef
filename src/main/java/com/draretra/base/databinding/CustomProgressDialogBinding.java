/*
 * Binds a progress-dialog layout whose LinearLayout root doubles as loadingView and must contain a
 * ProgressBar. inflate builds the tree from Layouts.customProgressDialog and calls bind. bind
 * casts the root, finds the bar by id, and throws with the bar's resource name if it is absent.
 */
package com.draretra.base.databinding;

import res.Ids;
import res.Layouts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CustomProgressDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout loadingView;

    @NonNull
    public final ProgressBar progressBar;

    private CustomProgressDialogBinding(@NonNull LinearLayout rootView,
                                        @NonNull LinearLayout loadingView, @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.loadingView = loadingView;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, which leaves the root detached for the
        // caller to add.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(Layouts.customProgressDialog, parent, false);
        // The inflater never attaches, so attaching happens here and requires parent to be
        // non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomProgressDialogBinding bind(@NonNull View rootView) {
        // A missing child leaves the block with its id in "id".
        int id;
        missingId: {
            // loadingView needs no lookup because it is the root. The cast happens before the id
            // check, so a wrong root type fails with ClassCastException rather than the
            // missing-view error.
            LinearLayout loadingView = (LinearLayout) rootView;

            id = Ids.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            return new CustomProgressDialogBinding((LinearLayout) rootView, loadingView, progressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
