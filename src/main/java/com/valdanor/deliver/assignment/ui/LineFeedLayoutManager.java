/*
 * Lays out RecyclerView items left to right in rows and starts a new row when the next item would
 * pass the right edge, like text wrapping. Each layout pass scraps every attached view, then
 * measures and places every adapter item in order. A running right edge and the tallest height in
 * the current row decide where each item goes. If at least one item wrapped during the pass and a
 * listener is set, the listener is told once at the end.
 */
package com.valdanor.deliver.assignment.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;

public class LineFeedLayoutManager extends RecyclerView.LayoutManager {
    public static PatchInvoker patchProxy;

    private OnLinesWrappedListener wrapListener;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // When the patch hook reports the call as handled, its result replaces the default params
        // built below.
        PatchResult patchResult = PatchProxy.invoke(this, patchProxy, false, 665);
        if (patchResult.handled) {
            return (RecyclerView.LayoutParams) patchResult.result;
        }
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Auto-measure lets RecyclerView size itself from where children were laid out, so a
     * wrap_content height follows the number of rows.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (PatchProxy.invokeWithArgs(new Object[]{recycler, state}, this, patchProxy, false, 669).handled) {
            return;
        }
        // Every pass rebuilds the layout from scratch, so all current views go back to the
        // recycler first.
        detachAndScrapAttachedViews(recycler);

        int lineWidth = 0;
        boolean wrapped = false;
        int maxLineHeight = 0;
        int lineTop = 0;
        // Every item is laid out, not only the visible ones, so the cost of a pass grows with the
        // item count.
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            addView(child);
            measureChildWithMargins(child, 0, 0);
            // Widths and heights include decorations and margins, so lineWidth is the right edge
            // of the item just placed, margins included.
            int measuredWidth = this.getDecoratedMeasuredWidth(child) + layoutParams.leftMargin + layoutParams.rightMargin;
            int measuredHeight = this.getDecoratedMeasuredHeight(child) + layoutParams.topMargin + layoutParams.bottomMargin;
            lineWidth += measuredWidth;
            // The first item always goes on the first row, even when it is wider than the view.
            // For example, with width 300 and items 120, 120 and 100 wide, the first two sit at
            // 0–120 and 120–240, and the third raises lineWidth to 340 and wraps.
            if (lineWidth <= getWidth() || i == 0) {
                layoutDecorated(child, layoutParams.leftMargin + (lineWidth - measuredWidth), lineTop + layoutParams.topMargin,
                        lineWidth - layoutParams.rightMargin, lineTop + measuredHeight - layoutParams.bottomMargin);
                maxLineHeight = Math.max(maxLineHeight, measuredHeight);
            } else {
                // A row whose items all measured zero tall would not advance lineTop, so the
                // wrapping item's own height is used instead.
                if (maxLineHeight == 0) {
                    maxLineHeight = measuredHeight;
                }
                // 开始布局新的一行
                lineTop += maxLineHeight;
                layoutDecorated(child, layoutParams.leftMargin, lineTop + layoutParams.topMargin,
                        measuredWidth - layoutParams.rightMargin, lineTop + measuredHeight - layoutParams.bottomMargin);
                lineWidth = measuredWidth;
                maxLineHeight = measuredHeight;
                wrapped = true;
            }
        }
        // The listener fires once per pass, not once per wrap.
        if (wrapped && wrapListener != null) {
            wrapListener.onLinesWrapped();
        }
    }

    public interface OnLinesWrappedListener {
        void onLinesWrapped();
    }
}
