/*
 * getItemOffsets and onDraw make the same choice for each adapter position, and both size the gap
 * with dividerHeight, so the space reserved and the divider drawn line up.
 */
package com.dordenor.teachrec.ui.common;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable between the rows of a vertical list, inset by the four paddings;
 * above the first row and below the last one only when asked.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final boolean mShowFirstDivider;
    private final boolean mShowLastDivider;
    private final int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider,
                                 int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
        mPaddingLeft = paddingLeft;
        mPaddingTop = paddingTop;
        mPaddingRight = paddingRight;
        mPaddingBottom = paddingBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            // A view being removed has no adapter position, and it keeps no offset.
            return;
        }
        int height = dividerHeight();
        // Every row but the first gets the gap above it, so one divider sits between each pair of
        // rows.
        if (position > 0 || mShowFirstDivider) {
            outRect.top = height;
        }
        if (mShowLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The horizontal extent is the list's own padding plus the extra left and right padding.
        int left = parent.getPaddingLeft() + mPaddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - mPaddingRight;
        int height = dividerHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = parent.getChildAdapterPosition(child);
            if (position > 0 || (position == 0 && mShowFirstDivider)) {
                // Measured up from the child's top less its margin, the divider fills the gap
                // reserved above the row, shrunk by the top and bottom paddings. For example, a 2
                // px drawable with paddings 4 and 4 gives a 10 px gap, and the drawable spans
                // bottom-6 to bottom-4.
                int bottom = child.getTop() - params.topMargin;
                mDivider.setBounds(left, bottom - height + mPaddingTop, right, bottom - mPaddingBottom);
                mDivider.draw(c);
            }
            if (mShowLastDivider && position == state.getItemCount() - 1) {
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top + mPaddingTop, right, top + height - mPaddingBottom);
                mDivider.draw(c);
            }
        }
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height reports -1, and it still gets 1 pixel.
        return Math.max(mDivider.getIntrinsicHeight(), 1) + mPaddingTop + mPaddingBottom;
    }
}
