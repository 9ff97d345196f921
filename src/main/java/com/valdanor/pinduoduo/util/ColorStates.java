/*
 * Builds a ColorStateList from four color resource ids, mapping pressed, focused, enabled and
 * fallback view states to the resolved colors.
 */
package com.valdanor.pinduoduo.util;

import android.content.Context;
import android.content.res.ColorStateList;

public class ColorStates {
    public static ColorStateList createColorStateList(Context context, int enableColorId, int pressedColorId, int focusedColorId, int normalColorId) {
        int enableColor = context.getResources().getColor(enableColorId);
        int pressedColor = context.getResources().getColor(pressedColorId);
        int focusedColor = context.getResources().getColor(focusedColorId);
        int normalColor = context.getResources().getColor(normalColorId);
        // Entry i of colors pairs with entry i of states, so both arrays must keep the same length
        // and order.
        int[] colors = {pressedColor, focusedColor, enableColor, focusedColor, normalColor, normalColor};
        int[] pressedEnabled = {android.R.attr.state_pressed, android.R.attr.state_enabled};
        int[] enabledFocused = {android.R.attr.state_enabled, android.R.attr.state_focused};
        int[] enabled = {android.R.attr.state_enabled};
        int[] focused = {android.R.attr.state_focused};
        int[] windowFocused = {android.R.attr.state_window_focused};
        // ColorStateList picks the first state set the view's current states match, so order
        // matters: pressed plus enabled wins first, and the empty set at the end matches any
        // state, making normalColor the default.
        int[][] states = {pressedEnabled, enabledFocused, enabled, focused, windowFocused, new int[0]};
        return new ColorStateList(states, colors);
    }
}
