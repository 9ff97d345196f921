package com.valdanor.pinduoduo.aop_defensor;

import android.view.View;
import android.widget.TextView;

import java.util.Collection;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class DefensorUtils {

    public static void setText(TextView view, CharSequence text) {
        SafeCollections.setText(view, text);
    }

    public static void setVisibility(View view, int visibility) {
        SafeCollections.setVisibility(view, visibility);
    }

    public static int size(Collection<?> collection) {
        return SafeCollections.size(collection);
    }
}
