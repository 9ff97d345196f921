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
 * selection one item per item height; when the finger lifts, subclasses hear of the new selection
 * through onItemSelected. Setting the position from code does not call it.
 */
public class WheelView<T> extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final List<T> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedPosition;
    private float lastY;
    private float dragOffset;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    /**
     * Replaces the values; the selection keeps its position, moved inside the new range.
     */
    public void setData(List<T> newData) {
        data.clear();
        if (newData != null) {
            data.addAll(newData);
        }
        selectedPosition = data.isEmpty() ? 0 : Math.min(Math.max(selectedPosition, 0), data.size() - 1);
        invalidate();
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
        if (data.isEmpty()) {
            return;
        }
        selectedPosition = Math.min(Math.max(position, 0), data.size() - 1);
        invalidate();
    }

    protected void onItemSelected(T data, int position) {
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
        int itemHeight = getItemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float baseline = (paint.descent() + paint.ascent()) / 2f;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = selectedPosition + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            paint.setColor(i == 0 ? 0xFF151516 : 0xFF9C9C9C);
            canvas.drawText(String.valueOf(data.get(index)), getWidth() / 2f,
                    centerY + i * itemHeight + dragOffset - baseline, paint);
        }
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
                while (dragOffset > itemHeight / 2f && selectedPosition > 0) {
                    dragOffset -= itemHeight;
                    selectedPosition--;
                    dragged = true;
                }
                while (dragOffset < -itemHeight / 2f && selectedPosition < data.size() - 1) {
                    dragOffset += itemHeight;
                    selectedPosition++;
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
