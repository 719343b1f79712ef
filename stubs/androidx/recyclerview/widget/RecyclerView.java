// Stand-in for androidx.recyclerview's RecyclerView (served only as an AAR): the nested types the layout managers use.
package androidx.recyclerview.widget;

import android.util.Log;
import android.view.View;

import java.util.List;

public class RecyclerView {
    private RecyclerView() {
    }

    /** Hands out the item views of the adapter's current data. */
    public static class Recycler {
        private final List<View> itemViews;

        public Recycler(List<View> itemViews) {
            this.itemViews = itemViews;
        }

        public View getViewForPosition(int position) {
            if (position < 0 || position >= itemViews.size()) {
                throw new IndexOutOfBoundsException("Invalid item position " + position + "(" + position
                        + "). Item count:" + itemViews.size());
            }
            return itemViews.get(position);
        }
    }

    /** The item count of the layout pass, which may lag behind the adapter's. */
    public static class State {
        private final int itemCount;

        public State(int itemCount) {
            this.itemCount = itemCount;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    public abstract static class LayoutManager {
        public void onLayoutChildren(Recycler recycler, State state) {
            Log.e("RecyclerView", "You must override onLayoutChildren(Recycler recycler, State state) ");
        }
    }
}
