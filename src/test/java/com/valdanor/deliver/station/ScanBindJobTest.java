package com.valdanor.deliver.station;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The QR scan screen (route "qrcode_scanning"): the decoder's native library is fetched on demand
 * and is not on this host, so the screen stays open and offers the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanBindJobTest {

    @Test
    public void missingDecoderLibraryOffersRetry() {
        Application app = RuntimeEnvironment.getApplication();
        KvStore.markNotFirstLaunch(app);
        ScanBindActivity activity = Robolectric.buildActivity(ScanBindActivity.class).setup().get();
        UpgradeTestServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("checkPxingSo") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("checkPxingSo"));
        assertFalse(activity.isFinishing());
    }
}
