package com.valdanor.foundation.basekit.pickerview.adapters;

import android.content.Context;

import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Items of a wheel: either the numbers min..max, each formatted and followed by a unit, or a fixed
 * list of texts.
 */
public class NumberWheelAdapter {
    private final List<String> items;
    private PickerOptions config;

    public NumberWheelAdapter(Context context, int min, int max, String format, String unit) {
        items = new ArrayList<>();
        String suffix = unit == null ? "" : unit;
        for (int value = min; value <= max; value++) {
            items.add(String.format(Locale.US, format, value) + suffix);
        }
    }

    /**
     * A wheel over fixed texts (e.g. "00", "30"), shown as given.
     */
    public NumberWheelAdapter(Context context, boolean fixedTexts, List<String> texts) {
        items = new ArrayList<>(texts);
    }

    public void setConfig(PickerOptions config) {
        this.config = config;
    }

    public PickerOptions getConfig() {
        return config;
    }

    public int getItemsCount() {
        return SafeCollections.size(items);
    }

    public String getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return SafeCollections.get(items, index);
    }
}
