// Stand-in for androidx.recyclerview's LinearLayoutManager (served only as an AAR): the called members.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private final List<View> children = new ArrayList<>();

    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /** Lays out one child per item of the state, in order. */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        children.clear();
        for (int position = 0; position < state.getItemCount(); position++) {
            children.add(recycler.getViewForPosition(position));
        }
    }

    public int getChildCount() {
        return children.size();
    }
}
