package com.draretra.base.widget.recyleview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixOOBGridLayoutManager extends GridLayoutManager {
    /**
     * i and i1 pass through as the library's defStyleAttr and defStyleRes.
     */
    public FixOOBGridLayoutManager(Context context, AttributeSet attributeSet, int i, int i1) {
        super(context, attributeSet, i, i1);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
        // Any exception from the layout pass is printed and swallowed instead of reaching
        // RecyclerView.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
