/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
 * rows of the stand-in RecyclerView and tells which of them shows in full.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position to the top, as far as the rows reach, at the next layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    void onLayout() {
        if (pendingPosition >= 0 && pendingPosition < recyclerView.getChildCount()) {
            View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            int bottom = last.getBottom() + recyclerView.getPaddingBottom() - recyclerView.getHeight();
            recyclerView.scrollTo(0, Math.max(0, Math.min(recyclerView.getChildAt(pendingPosition).getTop(), bottom)));
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            for (int position = 0; position < recyclerView.getChildCount(); position++) {
                View row = recyclerView.getChildAt(position);
                if (row.getTop() >= top && row.getBottom() <= top + recyclerView.getHeight()) {
                    return position;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
