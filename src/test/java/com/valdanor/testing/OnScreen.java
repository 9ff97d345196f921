package com.valdanor.testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.foundation.basekit.toast.ToastView;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user sees and taps: a window laid out at 1080x1920, a tap only on a control that is
 * shown, has a size and is enabled, the screen the app opens next, and the text of the toast an
 * activity shows in its own window (ToastUtil.showActivityToast puts a ToastView in the decor
 * view).
 */
public final class OnScreen {

    private OnScreen() {
    }

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Lays out the view's window, checks that the view can be tapped there, and taps it. */
    public static void tap(View view) {
        layout(view.getRootView());
        assertTrue(view + " is not shown", view.isShown());
        assertTrue(view + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(view + " is disabled", view.isEnabled());
        view.performClick();
    }

    /** Waits for the app to start an activity (the latest one started) and checks which it is. */
    public static Intent started(Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        UpgradeTestServer.waitFor(() ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Waits for the app to start an activity and creates it from its intent, as the system would. */
    public static <T extends Activity> T next(Class<T> expected) {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    /** The message of the last toast shown in the activity's window, or null. */
    public static String activityToast(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ToastView) {
                return ((ToastView) decor.getChildAt(i)).getToastMsg();
            }
        }
        return null;
    }
}
