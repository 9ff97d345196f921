package com.valdanor.deliver;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.splash.SplashActivity;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.testing.ShownViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agreement on a first launch (the manifest's SampleApplication, nothing agreed yet), in a JVM
 * of its own: KvStore keeps the first Application's "setting" store for the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class AgreementJobTest {

    private static DialogFragment shownDialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " is not shown", dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * First launch: disagreeing opens the check dialog, whose "再次查看" shows the agreement again;
     * disagreeing there too exits the process through SensitiveApiGuard.exitProcess. The exit is
     * stopped here (a security manager refuses it), so the test sees the status asked for and the
     * sensitive-call report logged before it.
     */
    @Test
    public void disagreeingTwiceExitsTheApp() {
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShownViews.tap(shownDialog(splash, "AppAgreementDialog").getDialog().findViewById(R.id.tv_disagree));
        DialogFragment check = shownDialog(splash, "AppCheckAgreementDialog");
        assertEquals("再次查看", ((TextView) check.getDialog().findViewById(R.id.btn_agree)).getText().toString());
        ShownViews.tap(check.getDialog().findViewById(R.id.btn_agree));
        ShownViews.tap(shownDialog(splash, "AppAgreementDialog").getDialog().findViewById(R.id.tv_disagree));
        View exit = shownDialog(splash, "AppCheckAgreementDialog").getDialog().findViewById(R.id.tv_disagree);

        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            ShownViews.tap(exit);
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals(0, status[0]);
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(ShadowLog.getLogsForTag("SENSITIVE_API").stream().anyMatch(l -> l.msg.contains("exitProcess")));
        // Nothing was agreed to: still a first launch, and neither login nor home was opened.
        assertTrue(KvStore.isFirstLaunch(splash.getApplication()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
