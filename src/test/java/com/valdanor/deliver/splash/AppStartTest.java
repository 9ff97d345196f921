package com.valdanor.deliver.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.SampleApplication;
import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.testing.ShownViews;
import com.valdanor.pinduoduo.util.ActivityTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the API server stand-in (stubs/apiserver), then the manifest's Application (through
 * the Kenit host and DeliverApplicationLike, whose init tasks run at attach and in onCreate) and its
 * launcher activity, which on a first launch asks for the agreement; then, as a user, a login with
 * the README's account and the home tab filled from the stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /** The courier account of the stand-in's data file (stubs/apiserver/data.json), as in the README. */
    private static final String MOBILE = "13800138000";
    private static final String PASSWORD = "Deliver2026";

    private ApiServer api;

    /**
     * Before the launcher activity, once Robolectric has put its TLS provider (Conscrypt) first for
     * the process: a server made earlier would take the JDK's and break under the mixed providers.
     */
    @Before
    public void startApiServer() throws Exception {
        api = ApiServer.start();
    }

    @After
    public void stopApiServer() {
        ApiServer.stop();
    }

    @Test
    public void startsThenLogsInToTheHomeTab() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SampleApplication);
        // Attach-time BaseKitInitTask installs the account manager.
        assertNotNull(AppContext.getInstance().getAccountManager());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ShadowLooper.idleMainLooper();
        // DeliverApplicationLike.onCreate registered the tracker.
        assertEquals(activity, ActivityTracker.getInstance().getTopActivity());
        // First launch: the agreement dialog comes up in its own window above the splash.
        DialogFragment agreement = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("AppAgreementDialog");
        assertNotNull(agreement);
        assertTrue(agreement.getDialog().isShowing());
        View root = activity.getWindow().getDecorView();
        View dialogRoot = agreement.getDialog().getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        collectText(root, shown);
        collectText(dialogRoot, shown);
        System.out.println("Launcher " + cls.getName() + " shows: " + shown);
        screenshot("target/start-screenshot.png", root, dialogRoot);

        // Accepting ends the first launch, runs the delayed tasks and, logged out, opens the login page.
        agreement.getDialog().findViewById(R.id.btn_agree).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(KvStore.instance.isNotFirstLaunch());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.login.activity.LoginActivity", next.getComponent().getClassName());

        // On the login page the user types the account and taps login (taps closer than 500 ms of
        // wall-clock time apart count as one, Debounce): the key, the login and the user info come
        // from the stand-in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        Thread.sleep(600);
        login.findViewById(R.id.btn_login).performClick();
        Intent[] home = new Intent[1];
        ShownViews.waitFor(() -> (home[0] = Shadows.shadowOf(login).getNextStartedActivity()) != null);
        assertEquals("com.valdanor.deliver.MainActivity", home[0].getComponent().getClassName());
        assertTrue(AppContext.getInstance().getAccountManager().isLoggedIn());
        assertEquals("林小递", AppContext.getInstance().getAccountManager().getUserName());

        // The home tab shows the stand-in's state: the data file gives the courier four tasks
        // waiting for pickup and 120 waybills left.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get();
        View mainRoot = main.getWindow().getDecorView();
        ShownViews.waitFor(() -> {
            layout(mainRoot);
            return "4".equals(stat(main, "待揽收"));
        });
        assertEquals("1", stat(main, "已超时"));
        assertEquals("剩余面单 120", ((TextView) main.findViewById(R.id.balance_detail_text)).getText().toString());
        StringBuilder homeShown = new StringBuilder();
        collectText(mainRoot, homeShown);
        System.out.println("Home tab shows: " + homeShown);
        screenshot("target/home-screenshot.png", mainRoot);
        // The home tab's page view reaches the event host.
        ShownViews.waitFor(() -> {
            synchronized (api.state()) {
                return api.state().events.toString().contains("\"page_sn\":\"92946\"");
            }
        });
    }

    /** The value under the realtime stat of this name on the home tab, or null. */
    private static String stat(MainActivity main, String name) {
        ViewGroup list = main.findViewById(R.id.summary_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.contentEquals(((TextView) item.findViewById(R.id.realtime_stats_title)).getText())) {
                return ((TextView) item.findViewById(R.id.realtime_stats_subtitle)).getText().toString();
            }
        }
        return null;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Draws the windows' views, one above the other, into a 1080x1920 PNG. */
    private static void screenshot(String path, View... windows) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : windows) {
            layout(view);
            view.draw(canvas);
        }
        File out = new File(path);
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        assertTrue(out.length() > 0);
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
