/*
 * Lays out adapter-supplied tag views in wrapped rows up to a line limit, and places a trailing
 * see-more view after the last tag that still fits. refresh rebuilds the children from the
 * adapter, appends the see-more view as the final child and creates one TagLayoutInfo per tag.
 * onMeasure records each tag's bounds and line in those infos. When the limit is hit, onMeasure
 * uses them to pick lastVisibleIndex. onLayout then reads that index to position the anchor tag
 * and the see-more view, and collapses the tags after it. The adapter's data observer calls
 * refresh on dataset changes.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SeeMoreTagLayout extends ViewGroup implements RefreshableTagLayout {

    protected int lineSpacing;
    protected int tagSpacing;
    protected TagAdapter adapter;

    /**
     * Current line cap used by measure and layout. It starts from the config's line limit, which
     * defaults to Integer.MAX_VALUE, so tags wrap without a cap unless one is set.
     */
    protected int maxLines;
    protected int lineCount;
    /**
     * Line cap captured at construction. The extra see-more line in onMeasure and the fallback
     * anchor in onLayout only apply while maxLines still equals it.
     */
    protected int defaultMaxLines;
    protected View seeMoreView;
    protected boolean seeMoreVisible = false;
    /**
     * Index of the last tag shown before the see-more view, or -1 when none was chosen. It is
     * reset by refresh and at the start of each measure pass, then read by onLayout.
     */
    protected int lastVisibleIndex = -1;
    /**
     * One entry per tag child, in the same order as child indices and adapter positions; the
     * see-more view has no entry.
     */
    protected List<TagLayoutInfo> tagInfos = new ArrayList<>();
    /**
     * Scratch list reused by onMeasure to hold the infos of the tags on the last permitted line.
     */
    protected List<TagLayoutInfo> lastLineTags = new LinkedList<>();
    protected TagCloudLayout.OnItemClickListener itemClickListener;
    protected LayoutDataObserver dataObserver;
    /**
     * True once refresh has appended the see-more view as the last child;
     * getChildCountExceptSeeMore depends on it.
     */
    protected boolean seeMoreAttached;

    public SeeMoreTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public SeeMoreTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    protected void initAttributes(Context context, AttributeSet attr, int defStyleAttr) {
        TagCloudConfig tagCloudConfig = new TagCloudConfig(context, attr);
        this.lineSpacing = tagCloudConfig.getLineSpacing();
        this.tagSpacing = tagCloudConfig.getTagSpacing();
        this.maxLines = tagCloudConfig.getLineLimit();
        this.defaultMaxLines = maxLines;
    }

    @Override
    public void refresh() {
        // State is reset before the early return, so an empty adapter leaves no stale see-more
        // flag, infos or visible index.
        seeMoreAttached = false;
        tagInfos.clear();
        lastVisibleIndex = -1;
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViews();
            return;
        }
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convert view or parent is passed, so nothing is offered to the adapter for reuse.
            View v = adapter.getView(i, null, null);
            // The loop index is copied into a final local so each click listener reports its own
            // adapter position.
            final int position = i;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            addView(v);
            tagInfos.add(new TagLayoutInfo());
        }
        // The see-more view is added after all tags, so children 0..n-1 keep matching adapter
        // positions and tagInfos indices.
        if (getChildCount() > 0) {
            seeMoreView = adapter.getSeeMoreView();
            addView(seeMoreView);
            seeMoreAttached = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from resolveSize with a desired size of zero, so under an exact width spec
        // the full spec size becomes the wrapping width.
        int maxWidth = resolveSize(0, widthMeasureSpec);
        lastVisibleIndex = -1;

        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // Lines are counted from one here, and from zero when there are no tags.
        int currentLine = getChildCountExceptSeeMore() == 0 ? 0 : 1;
        int seeMoreMeasuredWidth = 0, seeMoreMeasuredHeight = 0;
        // The see-more view is measured first because its width decides how many last-line tags
        // can stay visible once the limit is reached.
        if (seeMoreAttached && seeMoreView != null) {
            ViewGroup.LayoutParams seeMoreLP = seeMoreView.getLayoutParams();
            seeMoreView.measure(getChildMeasureSpec(widthMeasureSpec, left + right,
                    seeMoreLP.width), getChildMeasureSpec(heightMeasureSpec, top + bottom,
                    seeMoreLP.height));
            seeMoreMeasuredWidth = seeMoreView.getMeasuredWidth();
            seeMoreMeasuredHeight = seeMoreView.getMeasuredHeight();
        }


        int currentY = top;
        int lineMaxHeight = 0;
        int currentX = left;
        // set once the line limit is reached; the remaining tags are only flagged
        boolean overflowed = false;

        for (int i = 0; i < getChildCountExceptSeeMore(); i++) {
            View child = getChildAt(i);
            TagLayoutInfo layoutInfo = SafeCollections.get(tagInfos, i);

            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, left + right,
                    lp.width), getChildMeasureSpec(heightMeasureSpec, top + bottom,
                    lp.height));

            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();

            lineMaxHeight = Math.max(childHeight, lineMaxHeight);
            // 最后一行，需要一进行特殊处理，获取到具体哪几个在屏幕上，哪几个不在屏幕上
            if (overflowed) {
                // Tags after the overflow point are still measured, but they get no new bounds or
                // line, only the line-break flag.
                layoutInfo.setLineBreak(true);
            } else {
                // A tag wraps when its right edge plus the right padding would pass the width. For
                // example, with width 300, padding 0 and x at 250, a 60-wide tag gives 310 > 300.
                if (currentX + childWidth + right > maxWidth) {
                    // Below the cap the tag starts a new line, and lineMaxHeight restarts at this
                    // tag's height because it is the first tag on that line.
                    if (currentLine < maxLines) {
                        currentY += lineSpacing + lineMaxHeight;
                        lineMaxHeight = childHeight;
                        currentLine += 1;
                        currentX = left;
                    } else {
                        // This tag would open a line past maxLines. The code gathers the tags
                        // already placed on the last permitted line (zero-based line maxLines - 1)
                        // and refits them with room for the see-more view.
                        layoutInfo.setLineBreak(true);
                        lastLineTags.clear();
                        int firstIndex = -1;
                        for (int j = 0; j < i; j += 1) {
                            TagLayoutInfo tagLayoutInfo = SafeCollections.get(tagInfos, j);
                            if (tagLayoutInfo.getLine() == maxLines - 1) {
                                lastLineTags.add(tagLayoutInfo);
                                firstIndex = firstIndex == -1 ? j : firstIndex;
                            } else if (tagLayoutInfo.isLineBreak() || tagLayoutInfo.getLine() >= maxLines) {
                                break;
                            }
                        }
                        if (SafeCollections.size(lastLineTags) > 0 && firstIndex != -1) {
                            currentX = left;
                            int threshHold = maxWidth - right;
                            for (int j = 0; j < SafeCollections.size(lastLineTags); j += 1) {
                                TagLayoutInfo tagLayoutInfo = SafeCollections.get(lastLineTags, j);
                                // Each kept tag must leave room for its trailing spacing and for
                                // the see-more view. Example: width 300, padding 0, spacing 10,
                                // see-more 60, last-line tags 80, 70 and 90 from index 4. 80+10+60
                                // = 150 fits; 90+70+10+60 = 230 fits; 170+90+10+60 = 330 does not.
                                // So lastVisibleIndex ends at 5.
                                if (currentX + tagLayoutInfo.getWidth() + tagSpacing + seeMoreMeasuredWidth > threshHold) {
                                    break;
                                }
                                lastVisibleIndex = firstIndex + j;
                                currentX += tagLayoutInfo.getWidth() + tagSpacing;
                            }
                        }
                        // From here on, currentX holds the end of the refitted last line, and the
                        // see-more check after the loop reads that value.
                        overflowed = true;
                        continue;
                    }
                }
                // Bounds and the zero-based line are stored so that a later overflow can find and
                // refit this line's tags.
                layoutInfo.setBounds(currentX, currentY, currentX + childWidth, currentY + childHeight);
                layoutInfo.setLine(currentLine - 1);
                layoutInfo.setLineBreak(false);
                currentX += childWidth + tagSpacing;
            }

        }

        // 如果这个时候展开标签存在，但是我们期望显示指定行数，跟展开标签加起来显示超过指定行数，则需要判断他能否装得下，装不下就往下延伸一行
        if (seeMoreVisible && maxLines == defaultMaxLines && currentX + seeMoreMeasuredWidth + right > maxWidth) {
            currentY = currentY + lineSpacing + Math.max(lineMaxHeight, seeMoreMeasuredHeight);
        }
        // The last line's height and the bottom padding complete the total, and resolveSize then
        // fits it to the height spec.
        currentY += lineMaxHeight + bottom;
        setMeasuredDimension(maxWidth, resolveSize(0 + currentY, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        // lineCount is recounted in this pass, so getLineCount reports the latest layout.
        lineCount = getChildCountExceptSeeMore() == 0 ? 0 : 1;
        int seeMoreWidth = 0, seeMoreHeight = 0;
        if (seeMoreAttached && seeMoreView != null) {
            seeMoreWidth = seeMoreView.getMeasuredWidth();
            seeMoreHeight = seeMoreView.getMeasuredHeight();
        }
        // If measure found no overflow, the cap is still the default and see-more is shown, the
        // last tag becomes the anchor so the see-more view follows the final tag.
        if (seeMoreVisible && lastVisibleIndex < 0 && maxLines == defaultMaxLines) {
            lastVisibleIndex = getChildCountExceptSeeMore() - 1;
        }

        int currentX = left;
        int lineMaxHeight = 0;
        for (int i = 0; i < getChildCountExceptSeeMore(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int width2 = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            lineMaxHeight = Math.max(height, lineMaxHeight);
            // At the anchor tag, it is placed first, wrapping if needed. See-more goes right after
            // it when it fits, otherwise at the left padding of the next line. Every later tag is
            // given a zero-size frame.
            if (lastVisibleIndex == i) {
                if (currentX + width2 + right > width) {
                    top += lineSpacing + lineMaxHeight;
                    lineCount += 1;
                    currentX = left;
                }
                child.layout(currentX, top, currentX + width2, top + height);
                currentX += width2 + tagSpacing;
                if (currentX + seeMoreWidth + right > width) {
                    top += lineSpacing + lineMaxHeight;
                    lineCount += 1;
                } else {
                    left = currentX;
                }
                if (seeMoreView != null && seeMoreWidth > 0 && seeMoreHeight > 0) {
                    seeMoreView.layout(left, top, left + seeMoreWidth, top + seeMoreHeight);
                }
                for (int k = i + 1; k < getChildCountExceptSeeMore(); k++) {
                    getChildAt(k).layout(0, 0, 0, 0);
                }
                break;
            }
            // Wrapping uses the same width test and line cap as onMeasure.
            if (currentX + width2 + right > width) {
                if (lineCount < maxLines) {
                    top += lineSpacing + lineMaxHeight;
                    lineMaxHeight = height;
                    lineCount += 1;
                    currentX = left;
                } else {
                    // Tags past the line limit are collapsed to zero size in this pass.
                    child.layout(0, 0, 0, 0);
                    continue;
                }
            }
            child.layout(currentX, top, currentX + width2, top + height);
            currentX += width2 + tagSpacing;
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
     * Only the first adapter is kept, and any later call returns at once while one is set. The
     * observer is registered once so dataset changes reach refresh, and refresh builds the
     * children right away.
     */
    public void setAdapter(TagAdapter adapter) {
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

    public int getLineCount() {
        return lineCount;
    }


    public void setItemClickListener(TagCloudLayout.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    protected int getChildCountExceptSeeMore() {
        // When attached, the see-more view is the last child, so subtracting one excludes it.
        if (seeMoreAttached && seeMoreView != null) {
            return getChildCount() - 1;
        } else {
            return getChildCount();
        }
    }

    /**
     * This does not request a new layout; the value applies on the next measure and layout pass.
     * Moving maxLines away from defaultMaxLines turns off the extra see-more line and the fallback
     * anchor.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Only read by onMeasure and onLayout; the see-more view's own View visibility is left as it
     * is.
     */
    public void setSeeMoreVisibility(boolean seeMoreVisibility) {
        this.seeMoreVisible = seeMoreVisibility;
    }

    public int getMaxLine() {
        return maxLines;
    }

    private float lastTouchY;
    private boolean touchIntercepted = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true once the pointer has moved vertically by at least the system touch slop
        // since ACTION_DOWN. That takes the rest of the gesture away from the tag children, so a
        // drag does not end as a tag click. DOWN and UP reset the flag.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                touchIntercepted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                touchIntercepted = Math.abs(lastTouchY - ev.getY()) >= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                break;
            case MotionEvent.ACTION_UP:
                touchIntercepted = false;
                break;
        }
        return touchIntercepted;
    }

}
