package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;

/**
 * The standard alert dialog under its AB-style name; abStyle adds the close button.
 */
public class StandardAbDialog extends StandardAlertDialog {

    public StandardAbDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public StandardAbDialog(Context context, int themeResId, boolean abStyle) {
        super(context, themeResId, abStyle);
    }
}
