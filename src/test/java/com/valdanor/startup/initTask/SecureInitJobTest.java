package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.testing.ShownViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The secure init task asks for the secure info at once when the app has no id yet. The security
 * library is not on this host, so the request stops there, on the pool thread, without a call to
 * the missing natives.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureInitJobTest {

    @Test
    public void withoutTheSecurityLibraryTheRequestStops() {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new SecureInitTask().init(app);

        ShownViews.waitFor(() -> ShadowLog.getLogsForTag("SecureHttpCallUtil").stream()
                .anyMatch(item -> item.msg.startsWith("security library not loaded, scene 1")));
    }
}
