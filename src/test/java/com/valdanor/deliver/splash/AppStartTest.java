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
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valdanor.deliver.R;
import com.valdanor.deliver.SampleApplication;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.util.ActivityTracker;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the manifest's Application (through the Kenit host and DeliverApplicationLike, whose
 * init tasks run at attach and in onCreate) and its launcher activity, which on a first launch
 * asks for the agreement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherActivityStartsUnderTheRealApplication() throws Exception {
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
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : new View[]{root, dialogRoot}) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            view.draw(canvas);
        }
        File out = new File("target/start-screenshot.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        assertTrue(out.length() > 0);

        // Accepting ends the first launch, runs the delayed tasks and, logged out, opens the login page.
        agreement.getDialog().findViewById(R.id.btn_agree).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(KvStore.instance.isFirst());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.login.activity.LoginActivity", next.getComponent().getClassName());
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
