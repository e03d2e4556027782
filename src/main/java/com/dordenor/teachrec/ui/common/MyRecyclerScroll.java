package com.dordenor.teachrec.ui.common;

import android.support.v7.widget.RecyclerView;

/**
 * Calls hide() once the list has scrolled down past a small threshold and show() once it has
 * scrolled back up past it (or reached the top).
 */
public abstract class MyRecyclerScroll extends RecyclerView.OnScrollListener {

    private static final int HIDE_THRESHOLD = 20;

    private int mScrolledDistance = 0;
    private boolean mControlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        boolean atTop = !recyclerView.canScrollVertically(-1);
        if (mControlsVisible && dy > 0 && mScrolledDistance > HIDE_THRESHOLD) {
            hide();
            mControlsVisible = false;
            mScrolledDistance = 0;
        } else if (!mControlsVisible && (atTop || (dy < 0 && mScrolledDistance < -HIDE_THRESHOLD))) {
            show();
            mControlsVisible = true;
            mScrolledDistance = 0;
        }
        // Only distance in the direction that would change the state counts.
        if ((mControlsVisible && dy > 0) || (!mControlsVisible && dy < 0)) {
            mScrolledDistance += dy;
        }
    }

    /**
     * Forgets the distance scrolled so far and takes the bars as shown.
     */
    public void reset() {
        mScrolledDistance = 0;
        mControlsVisible = true;
    }

    public abstract void show();

    public abstract void hide();
}
