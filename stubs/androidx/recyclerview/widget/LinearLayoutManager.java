// Stand-in for androidx.recyclerview's LinearLayoutManager (served only as an AAR): the called members.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /** Asks the recycler for each item's view of the state, in order. */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        for (int position = 0; position < state.getItemCount(); position++) {
            recycler.getViewForPosition(position);
        }
    }
}
