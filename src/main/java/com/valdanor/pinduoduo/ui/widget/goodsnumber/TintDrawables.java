/*
 * Builds tinted copies of drawable resources whose tint follows a two-entry color state list.
 */
package com.valdanor.pinduoduo.ui.widget.goodsnumber;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class TintDrawables {
    public static Drawable createStateDrawable(Context context, int drawableId, int colorId, int pressedColorId) {
        Resources resources = context.getResources();
        // The first state set takes the color of pressedColorId, and the empty set after it
        // matches any state, so colorId applies otherwise. Order matters, because the first
        // matching entry wins.
        return applyTint(resources.getDrawable(drawableId), new int[]{ContextCompat.getColor(context, pressedColorId), ContextCompat.getColor(context, colorId)}, new int[][]{new int[]{16842919}, new int[0]});
    }

    private static Drawable applyTint(Drawable drawable, int[] colors, int[][] states) {
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // Taking a new drawable from the constant state and then calling mutate keeps the tint off
        // other users of the same resource.
        Drawable.ConstantState state = drawable.getConstantState();
        if (state != null) {
            drawable = state.newDrawable();
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(drawable, colorStateList);
        return drawable;
    }
}
