package com.valdanor.deliver.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The QR scan screen, opened as the live app opens it: a route URL ("qrcode_scanning?scan_in=1")
 * through UrlRouter, whose query parameters arrive as string extras. Mode 1 (accept a mail order)
 * shows its own title. The decoder's native library is fetched on demand and is not on this
 * host, so the screen stays open and offers the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanBindJobTest {

    @Test
    public void routeUrlOpensMailOrderModeAndMissingDecoderOffersRetry() {
        Application app = RuntimeEnvironment.getApplication();
        KvStore.markNotFirstLaunch(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(host, "qrcode_scanning?scan_in=1&immediately_return_ans=true");
        Intent intent = shadowOf(host).getNextStartedActivity();

        ScanBindActivity activity = Robolectric.buildActivity(ScanBindActivity.class, intent).setup().get();
        assertEquals("扫码收件", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        UpgradeTestServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("checkPxingSo") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("checkPxingSo"));
        assertFalse(activity.isFinishing());
    }
}
