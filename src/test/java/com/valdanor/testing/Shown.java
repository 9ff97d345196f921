package com.valdanor.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.foundation.basekit.toast.ToastView;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.robolectric.shadows.ShadowToast;

/**
 * What a user can see and tap on a 1080×1920 phone screen (a test class names PHONE in its
 * qualifiers): the view's window is measured and laid out at that size, and a tap is made only on
 * a view that is shown, enabled and has an area inside the window. Also what the screen answers
 * with: its toast, and the next activity it starts.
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

    /**
     * The text of the toast last shown: the in-window toast of the activity (ToastView) while it
     * shows, else the last system toast; null when none.
     */
    public static String toast(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String text = inWindowToast(activity.getWindow().getDecorView());
        Toast toast = ShadowToast.getLatestToast();
        if (text == null && toast != null) {
            text = toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
                    : ShadowToast.getTextOfLatestToast();
        }
        return text;
    }

    private static String inWindowToast(View view) {
        if (view instanceof ToastView) {
            return ((ToastView) view).getChildCount() > 0 ? ((ToastView) view).getToastMsg() : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                String text = inWindowToast(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Waits for the next activity the screen starts that has this class (a dialer when null). */
    public static Intent started(Activity screen, Class<?> activity) {
        Intent[] found = new Intent[1];
        UpgradeTestServer.waitFor(() -> {
            for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null && found[0] == null;
                    next = shadowOf(screen).getNextStartedActivity()) {
                boolean dialer = activity == null && Intent.ACTION_DIAL.equals(next.getAction());
                if (dialer || activity != null && next.getComponent() != null
                        && activity.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
