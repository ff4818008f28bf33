// Stand-in for the Android support library class LinearLayoutManager, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Scroll position helper for the vertical RecyclerView it is set on. */
public class LinearLayoutManager {

    /** Set by RecyclerView.setLayoutManager. */
    RecyclerView recyclerView;
    /** Row to scroll to once the rows are laid out, or -1. */
    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls so that the row at the position is at the top. If the rows are not laid out yet,
     * this happens after the next layout that has rows.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null && recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
            applyPendingScroll();
        }
    }

    /** Called after each layout of the RecyclerView. */
    void applyPendingScroll() {
        if (pendingPosition < 0 || recyclerView == null || recyclerView.rows.getChildCount() == 0) {
            return;
        }
        View row = recyclerView.rows.getChildAt(pendingPosition);
        pendingPosition = -1;
        if (row != null) {
            recyclerView.scrollTo(0, recyclerView.rows.getTop() + row.getTop()
                    - recyclerView.getPaddingTop());
        }
    }

    /** @return the index of the first row wholly inside the visible area, or -1 if none */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || !recyclerView.isLaidOut()) {
            return -1;
        }
        // Visible area in the coordinates of the rows container.
        int offset = recyclerView.getScrollY() - recyclerView.rows.getTop();
        int top = offset + recyclerView.getPaddingTop();
        int bottom = offset + recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.isLaidOut() && row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
