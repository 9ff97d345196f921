package com.valdanor.pinduoduo.widget.picker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel over a list of values, the selected one in the middle. Dragging moves the
 * selection one item per item height (a cyclic wheel wraps around its ends); when the finger
 * lifts, subclasses hear of the new selection through onItemSelected. Every change, from a drag or
 * from code, goes through onSelectionChanged.
 */
public class WheelView<T> extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final List<T> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private int selectedPosition;
    private boolean cyclic;
    private float lastY;
    private float dragOffset;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFE0E0E0);
    }

    /**
     * Replaces the values; the selection keeps its position, moved inside the new range.
     */
    public void setData(List<T> newData) {
        data.clear();
        if (newData != null) {
            data.addAll(newData);
        }
        select(data.isEmpty() ? 0 : Math.min(Math.max(selectedPosition, 0), data.size() - 1));
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    protected boolean isCyclic() {
        return cyclic;
    }

    protected int getItemCount() {
        return data.size();
    }

    protected int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The selected value, or null while the wheel has no values.
     */
    public T getSelectedItemData() {
        return data.isEmpty() ? null : data.get(selectedPosition);
    }

    public void setSelectedItemPosition(int position) {
        scrollToItemPosition(position, false, 0);
    }

    /**
     * Moves the selection to position, clamped to the values; the move is shown at once whatever
     * animated and duration say.
     */
    public void scrollToItemPosition(int position, boolean animated, int duration) {
        if (!data.isEmpty()) {
            select(Math.min(Math.max(position, 0), data.size() - 1));
        }
    }

    protected void select(int position) {
        if (position == selectedPosition) {
            return;
        }
        int old = selectedPosition;
        selectedPosition = position;
        onSelectionChanged(old, position);
        invalidate();
    }

    protected void onSelectionChanged(int oldPosition, int newPosition) {
    }

    protected void onItemSelected(T data, int position) {
    }

    protected int getItemTextColor(boolean selected) {
        return selected ? 0xFF151516 : 0xFF9C9C9C;
    }

    protected int getItemTextSizeSp() {
        return 16;
    }

    private int wrap(int index) {
        int count = data.size();
        return ((index % count) + count) % count;
    }

    private int getItemHeight() {
        return Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                getResources().getDisplayMetrics());
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getItemTextSizeSp(),
                getResources().getDisplayMetrics()));
        int itemHeight = getItemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float baseline = (paint.descent() + paint.ascent()) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedPosition + i;
            if (index < 0 || index >= data.size()) {
                if (!cyclic) {
                    continue;
                }
                index = wrap(index);
            }
            paint.setColor(getItemTextColor(i == 0));
            canvas.drawText(String.valueOf(data.get(index)), getWidth() / 2f,
                    centerY + i * itemHeight + dragOffset - baseline, paint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                int itemHeight = getItemHeight();
                // Dragging down by one item height shows the previous item, and up the next.
                while (dragOffset > itemHeight / 2f && (cyclic || selectedPosition > 0)) {
                    dragOffset -= itemHeight;
                    select(wrap(selectedPosition - 1));
                    dragged = true;
                }
                while (dragOffset < -itemHeight / 2f && (cyclic || selectedPosition < data.size() - 1)) {
                    dragOffset += itemHeight;
                    select(wrap(selectedPosition + 1));
                    dragged = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                if (dragged) {
                    onItemSelected(data.get(selectedPosition), selectedPosition);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
