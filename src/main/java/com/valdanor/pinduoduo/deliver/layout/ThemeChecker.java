package com.valdanor.pinduoduo.deliver.layout;

import android.content.Context;
import android.content.res.TypedArray;

import com.valdanor.deliver.R;

/**
 * A utility class to check the current theme.
 */
class ThemeChecker {

    /**
     * Holds a single attribute, so index 0 of the TypedArray is colorPrimary.
     */
    private static final int[] themeAttrs = {R.attr.colorPrimary};

    /**
     * Reads whether the current theme defines {@code colorPrimary}; the result is not acted upon.
     */
    static void checkThemeAttrs(Context context) {
        TypedArray a = context.obtainStyledAttributes(themeAttrs);
        a.hasValue(0);
        // Returns the TypedArray for reuse. It must not be read after this.
        a.recycle();
    }
}
