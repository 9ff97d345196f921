package com.valdanor.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * A user's taps and typing on a screen under Robolectric: the window that holds the view is laid
 * out at 1080×1920 first, and only a view that is shown, enabled, has a size and is on screen is
 * tapped. Taps are spaced past the app's double-tap guard (Debounce, 500 ms of wall clock). Also
 * what the screen answers with: its toasts, and the next activity it starts.
 */
public final class ShownViews {
    /** Qualifiers of a 1080×1920 phone screen, for @Config(qualifiers = ...). */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";

    private static long lastTap;

    private ShownViews() {
    }

    /** Measures and lays out the window that holds the view at 1080×1920. */
    public static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Asserts the view is shown, enabled and on screen in its laid-out window. */
    public static void assertTappable(View view) {
        idle();
        layout(view);
        assertTrue(view + " is not shown", view.isShown());
        assertTrue(view + " is disabled", view.isEnabled());
        assertTrue(view + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(view + " is off screen", onScreen(view));
    }

    /** Whether some of the view lies inside each of its parents, up to the window's root. */
    private static boolean onScreen(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            rect.offset(child.getLeft() - parent.getScrollX(), child.getTop() - parent.getScrollY());
            if (!rect.intersect(0, 0, parent.getWidth(), parent.getHeight())) {
                return false;
            }
        }
        return true;
    }

    /** Taps the view as a user does, then lets the main looper run. */
    public static void tap(View view) {
        assertTappable(view);
        long wait = lastTap + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        view.performClick();
        lastTap = System.currentTimeMillis();
        idle();
    }

    /** Types the text into a shown field, replacing what it held. */
    public static void type(EditText field, String text) {
        assertTappable(field);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /**
     * Builds (created, started, resumed) the activity that the given one started last, from the
     * intent it started it with; fails when it started none.
     */
    public static Activity startNext(Activity from) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from + " started no activity", next);
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity (the latest one started) and checks which it is. */
    public static Intent started(Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Waits for the app to start an activity and creates it from its intent, as the system would. */
    public static <T extends Activity> T next(Class<T> expected) {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    /** Waits for the next activity the screen starts that has this class (a dialer when null). */
    public static Intent started(Activity screen, Class<?> activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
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

    /** Opens the route from a plain activity, as a link in the app does, and builds what it starts. */
    public static Activity openRoute(String route) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(from, route);
        return startNext(from);
    }

    /**
     * Asserts that the text reads against the view's own background in its current state (a
     * plain colour or shape, contrast 3:1 at least), and returns the colour that background fills.
     */
    public static int readableFill(TextView text) {
        Drawable shown = text.getBackground() == null ? null : text.getBackground().getCurrent();
        int fill;
        if (shown instanceof ColorDrawable) {
            fill = ((ColorDrawable) shown).getColor();
        } else {
            assertTrue(text + " draws no plain background: " + shown,
                    shown instanceof GradientDrawable && ((GradientDrawable) shown).getColor() != null);
            fill = ((GradientDrawable) shown).getColor().getColorForState(text.getDrawableState(), 0);
        }
        assertEquals("opaque background of " + text, 0xFF, fill >>> 24);
        double contrast = ColorUtils.calculateContrast(text.getCurrentTextColor(), fill);
        assertTrue(String.format("%s: text #%08X on #%08X", text.getText(), text.getCurrentTextColor(), fill), contrast >= 3);
        return fill;
    }

    /** The dialog of that type showing on the activity, or null. */
    public static <T extends DialogFragment> T shownDialog(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Waits until a dialog of that type shows on the activity, and returns it. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        waitFor(() -> shownDialog(activity, type) != null);
        return shownDialog(activity, type);
    }

    /** The text of the last toast shown in the activity's own window (ToastView), or null. */
    public static String activityToast(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ToastView) {
                return ((ToastView) decor.getChildAt(i)).getToastMsg();
            }
        }
        return null;
    }

    /**
     * The text of the toast last shown: the in-window toast of the activity (ToastView) while it
     * shows, else the last system toast; null when none.
     */
    public static String toast(Activity activity) {
        idle();
        String text = inWindowToast(activity.getWindow().getDecorView());
        return text != null ? text : systemToast();
    }

    private static String inWindowToast(View view) {
        if (view instanceof ToastView) {
            return ((ToastView) view).getChildCount() > 0 ? ((ToastView) view).getToastMsg() : null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            String text = inWindowToast(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The text of the last system toast, a plain one or one with a view of its own; null if none. */
    public static String systemToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView text = firstText(toast.getView());
        return text == null ? null : text.getText().toString();
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The laid-out row of the list whose view of that id shows the text, or null. */
    public static View row(RecyclerView list, int id, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (bounded). */
    public static void waitFor(BooleanSupplier condition) {
        // Counted in real pauses: the sandbox's clocks only move when the looper is idled.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000L);
        }
        throw new AssertionError("timed out");
    }

    /** Lets replies in flight come back and their callbacks run (about a second of wall clock). */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
