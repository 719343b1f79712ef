/*
 * Linear layout manager that catches any exception thrown while laying out children and prints it,
 * so a failing layout pass does not propagate the error.
 */
package com.draretra.base.widget.recyleview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixOOBLinearLayoutManager extends LinearLayoutManager {
    /**
     * defStyleAttr and defStyleRes pass through to the library's constructor.
     */
    public FixOOBLinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
        try {
            // An exception here is printed and swallowed, and nothing is rethrown to RecyclerView.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
