package com.valdanor.pinduoduo.util;

import android.content.Context;
import android.content.res.ColorStateList;

public class ColorStates {
    public static ColorStateList createColorStateList(Context context, int enableColorId, int pressedColorId, int focusedColorId, int normalColorId) {
        int enableColor = context.getResources().getColor(enableColorId);
        int pressedColor = context.getResources().getColor(pressedColorId);
        int focusedColor = context.getResources().getColor(focusedColorId);
        int normalColor = context.getResources().getColor(normalColorId);
        // colors[i] pairs with states[i]. ColorStateList picks the first matching row, so order
        // decides precedence.
        int[] colors = {pressedColor, focusedColor, enableColor, focusedColor, normalColor, normalColor};
        int[] stats0 = {android.R.attr.state_pressed, android.R.attr.state_enabled};
        int[] stats1 = {android.R.attr.state_enabled, android.R.attr.state_focused};
        int[] stats2 = {android.R.attr.state_enabled};
        int[] stats3 = {android.R.attr.state_focused};
        int[] stats4 = {android.R.attr.state_window_focused};
        // The empty final set matches any state, making normalColor the fallback.
        int[][] states = {stats0, stats1, stats2, stats3, stats4, new int[0]};
        return new ColorStateList(states, colors);
    }
}
