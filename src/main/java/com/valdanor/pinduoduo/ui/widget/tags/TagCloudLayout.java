/*
 * Arranges adapter-supplied tag views in wrapped rows, capped at maxLines, with left, center or
 * right alignment. refresh recreates the children and attaches click listeners that report adapter
 * positions. onMeasure sizes the rows with the same wrap test that layout repeats. onLayout
 * dispatches on contentAlign: left-aligned children are placed in one pass, while centered or
 * right-aligned ones are first grouped per line and then offset by each line's total width. Both
 * layout paths update lineCount and layoutChildCount for callers.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.LinkedList;

public class TagCloudLayout extends ViewGroup implements RefreshableTagLayout {

    protected int lineSpacing;
    protected int tagSpacing;

    private BaseAdapter adapter;

    protected int maxLines;
    //内容对齐方式， 0-left, 1-center, 2-right
    private int contentAlign;
    protected int lineCount;
    /**
     * Number of children actually positioned in the latest layout pass; children beyond the line
     * cap are not counted.
     */
    private int layoutChildCount;
    private OnItemClickListener itemClickListener;
    //关闭item默认的点击监听
    private boolean disableItemClick = false;

    private LayoutDataObserver dataObserver;

    public TagCloudLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TagCloudLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setTagSpacing(int tagSpacing) {
        this.tagSpacing = tagSpacing;
    }

    private void initAttributes(Context context, AttributeSet attr, int defStyleAttr) {
        TagCloudConfig tagCloudConfig = new TagCloudConfig(context, attr);
        this.lineSpacing = tagCloudConfig.getLineSpacing();
        this.tagSpacing = tagCloudConfig.getTagSpacing();
        this.maxLines = tagCloudConfig.getLineLimit();
        disableItemClick = tagCloudConfig.isDisableItemClick();
        // Only the exact strings center and right change the alignment; anything else, including
        // the left default, maps to 0.
        if (SafeCollections.equals("center", tagCloudConfig.getAlign())) {
            contentAlign = 1;
        } else if (SafeCollections.equals("right", tagCloudConfig.getAlign())) {
            contentAlign = 2;
        } else {
            contentAlign = 0;
        }
    }

    @Override
    public void refresh() {
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViews();
            return;
        }
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // disableItemClick is checked here, so toggling it only affects views built by a later
            // refresh.
            View v = adapter.getView(i, null, this);
            if (!disableItemClick) {
                final int position = i;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
            }
            addView(v);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = resolveSize(0, widthMeasureSpec);

        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // Lines are counted from one, and from zero when there are no children.
        int currentLine = getChildCount() == 0 ? 0 : 1;

        int currentY = top;
        int lineMaxHeight = 0;
        int currentX = left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, left + right,
                    lp.width), getChildMeasureSpec(heightMeasureSpec, top + bottom,
                    lp.height));

            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();

            lineMaxHeight = Math.max(childHeight, lineMaxHeight);

            if (currentX + childWidth + right > maxWidth) {
                if (currentLine < maxLines) {
                    currentY += lineSpacing + lineMaxHeight;
                    lineMaxHeight = childHeight;
                    currentLine += 1;
                    currentX = left;
                } else {
                    // A child that would open a line past maxLines is measured, but it does not
                    // advance currentX or the line count.
                    continue;
                }
            }
            currentX += childWidth + tagSpacing;
        }
        // Height is the running top plus the last line's tallest child plus the bottom padding.
        // Example: padding 0 and two lines of 40 with spacing 5 give 45 + 40 = 85.
        currentY += lineMaxHeight + bottom;
        setMeasuredDimension(maxWidth, resolveSize(0 + currentY, heightMeasureSpec));
    }

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (contentAlign == 1 || contentAlign == 2) {
            layoutAligned(contentAlign == 1, l, t, r, b);
        } else {
            layoutLeftAligned(l, t, r, b);
        }
    }

    private void layoutLeftAligned(int l, int t, int r, int b) {
        int width = r - l;
        int left = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int right = getPaddingRight();
        // lineCount and layoutChildCount are recomputed on every pass for getLineCount and
        // getLayoutChildCount.
        lineCount = getChildCount() == 0 ? 0 : 1;
        layoutChildCount = 0;
        int currentX = left;
        int lineMaxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int width2 = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            lineMaxHeight = Math.max(height, lineMaxHeight);

            if (currentX + width2 + right > width) {
                if (lineCount < maxLines) {
                    paddingTop += lineSpacing + lineMaxHeight;
                    lineMaxHeight = height;
                    lineCount += 1;
                    currentX = left;
                } else {
                    // At the cap the loop stops, so this child and every later one are not laid
                    // out in this pass.
                    break;
                }
            }
            child.layout(currentX, paddingTop, currentX + width2, paddingTop + height);
            currentX += width2 + tagSpacing;
            layoutChildCount++;
        }
    }

    private void layoutAligned(boolean center, int l, int t, int r, int b) {
        int width = r - l;
        int left = getPaddingLeft();
        int right = getPaddingRight();

        lineCount = getChildCount() == 0 ? 0 : 1;
        layoutChildCount = 0;
        // Children are grouped by line first, because each line's offset depends on its total
        // width, which is known only once the line is complete.
        SparseArray<LinkedList<View>> sparseArray = new SparseArray<>();

        int currentX = left;
        int lineMaxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int width2 = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            lineMaxHeight = Math.max(height, lineMaxHeight);

            if (currentX + width2 + right > width) {
                if (lineCount < maxLines) {
                    lineCount += 1;
                    currentX = left;
                    lineMaxHeight = height;
                } else {
                    break;
                }
            }
            currentX += width2 + tagSpacing;
            LinkedList<View> subViews = sparseArray.get(lineCount);
            if (subViews == null) {
                subViews = new LinkedList<>();
                sparseArray.put(lineCount - 1, subViews);
            }
            subViews.add(child);
            sparseArray.put(lineCount, subViews);
            layoutChildCount++;
        }

        // Lines are read by zero-based key, stopping at the first missing or empty one.
        for (int i = 0; i < lineCount; i++) {
            LinkedList<View> subViews = sparseArray.get(i);
            if (subViews == null || SafeCollections.size(subViews) == 0) {
                break;
            }
            // Gaps between n tags add n - 1 spacings.
            int totalWidth = (SafeCollections.size(subViews) - 1) * tagSpacing;
            for (View childView : subViews) {
                totalWidth += childView.getMeasuredWidth();
            }
            // Example: width 300 with tags of 80 and 60 and spacing 10 gives totalWidth 150.
            // Centered, the line starts at 75; right-aligned with right padding 20, it starts at
            // 130. Centering ignores padding.
            int subLeft = center ? (width - totalWidth) / 2 : (width - totalWidth - right);
            // Every row is stepped by the lineMaxHeight left over from the grouping loop, and each
            // child is laid out at that same height.
            int subTop = getPaddingTop() + i * (lineSpacing + lineMaxHeight);
            int laidWidth = 0;
            for (int j = 0; j < subViews.size(); j++) {
                View childView = subViews.get(j);
                childView.layout(subLeft + j * tagSpacing + laidWidth, subTop, subLeft + laidWidth + j * tagSpacing + childView.getMeasuredWidth(), subTop + lineMaxHeight);
                laidWidth += childView.getMeasuredWidth();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * The first adapter set stays. The observer is registered once so dataset changes call
     * refresh, and refresh builds the children immediately.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            return;
        }

        this.adapter = adapter;

        if (dataObserver == null) {
            dataObserver = new LayoutDataObserver(this);
            if (this.adapter != null) {
                this.adapter.registerDataSetObserver(dataObserver);
            }
        }
        refresh();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public int getMaxLines() {
        return maxLines;
    }

    /**
     * This does not request a new layout; the value applies on the next measure and layout pass.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getLayoutChildCount() {
        return layoutChildCount;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public int getContentAlign() {
        return contentAlign;
    }

    /**
     * Uses the same codes as contentAlign: 1 centers, 2 right-aligns, and any other value lays out
     * from the left.
     */
    public void setContentAlign(int contentAlign) {
        this.contentAlign = contentAlign;
    }

    public void setDisableItemClick(boolean disableItemClick) {
        this.disableItemClick = disableItemClick;
    }

    /**
     * A null config is ignored. Otherwise only the two spacings and the line limit are copied
     * before the children are rebuilt.
     */
    public void setTagCloudConfiguration(TagCloudConfig tagCloudConfig) {
        if (tagCloudConfig == null) {
            return;
        }
        this.lineSpacing = tagCloudConfig.getLineSpacing();
        this.tagSpacing = tagCloudConfig.getTagSpacing();
        this.maxLines = tagCloudConfig.getLineLimit();
        refresh();
    }
}
