// Stand-in for the support library's LinearLayoutManager: only the members this app calls,
// acting on the ListView inside the RecyclerView stand-in it is attached to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped when unattached; the library keeps it for next layout.
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    /** The first row lying wholly inside the list's bounds, or NO_POSITION when none does. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
