package com.valdanor.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

/**
 * What a user can see and tap on a 1080×1920 phone screen (a test class names PHONE in its
 * qualifiers): the view's window is measured and laid out at that size, and a tap is made only on
 * a view that is shown, enabled and has an area inside the window.
 */
public final class Shown {
    /** Qualifiers of a 1080×1920 phone screen, for @Config(qualifiers = ...). */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";

    private Shown() {
    }

    /** Lays out the view's window (its root) at 1080×1920. */
    public static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * The text of the toast last shown: the in-window toast of the activity (ToastView) while it
     * shows, else the last system toast; null when none.
     */
    public static String toast(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String text = inWindowToast(activity.getWindow().getDecorView());
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (text == null && toast != null) {
            android.view.View view = toast.getView();
            text = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText().toString()
                    : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        }
        return text;
    }

    private static String inWindowToast(View view) {
        if (view instanceof com.valdanor.foundation.basekit.toast.ToastView) {
            com.valdanor.foundation.basekit.toast.ToastView toast = (com.valdanor.foundation.basekit.toast.ToastView) view;
            return toast.getChildCount() > 0 ? toast.getToastMsg() : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                String text = inWindowToast(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Asserts the view is shown, enabled and on screen, then taps it and idles the main looper. */
    public static void tap(View view) {
        layout(view);
        Rect visible = new Rect();
        assertTrue(view + " is not shown", view.isShown());
        assertTrue(view + " is disabled", view.isEnabled());
        assertTrue(view + " has no area on screen", view.getGlobalVisibleRect(visible) && !visible.isEmpty());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
