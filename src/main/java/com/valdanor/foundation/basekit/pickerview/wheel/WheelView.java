package com.valdanor.foundation.basekit.pickerview.wheel;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanor.foundation.basekit.pickerview.adapters.NumberWheelAdapter;
import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The pickers' wheel: the app's wheel over an adapter's texts, addressed by index. Out-of-range
 * indexes wrap on a cyclic wheel and are ignored otherwise; listeners hear of every change.
 */
public class WheelView extends com.valdanor.pinduoduo.widget.picker.wheel.WheelView<String> {
    private NumberWheelAdapter adapter;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setViewAdapter(NumberWheelAdapter adapter) {
        this.adapter = adapter;
        List<String> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            items.add(adapter.getItemText(i));
        }
        setData(items);
    }

    public int getCurrentItem() {
        return getSelectedPosition();
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * There is no scroll animation, so animated only matters to the caller.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!isCyclic()) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        select(index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onSelectionChanged(int oldPosition, int newPosition) {
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldPosition, newPosition);
        }
    }

    @Override
    protected int getItemTextColor(boolean selected) {
        PickerOptions config = adapter == null ? null : adapter.getConfig();
        if (config == null) {
            return super.getItemTextColor(selected);
        }
        return selected ? config.selectedTextColor : config.textColor;
    }

    @Override
    protected int getItemTextSizeSp() {
        PickerOptions config = adapter == null ? null : adapter.getConfig();
        return config == null ? super.getItemTextSizeSp() : config.textSize;
    }
}
