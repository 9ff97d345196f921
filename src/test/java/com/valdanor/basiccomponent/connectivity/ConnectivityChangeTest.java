package com.valdanor.basiccomponent.connectivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melvetor.android.common.network.NetworkMonitor;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A switch of the active network from mobile to Wi-Fi reaches a listener registered through
 * NetworkUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeTest {

    /**
     * NetworkMonitor is a process singleton, but each Robolectric test has its own Application:
     * detection must start again on this test's one.
     */
    @Before
    public void freshMonitor() throws Exception {
        Field instance = NetworkMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void networkTypeChangeReachesRegisteredListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch changed = new CountDownLatch(1);
        NetworkUtils.registerConnectivityListener(changed::countDown);
        awaitDetectorRegistered(app);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("listener not told of the network change", changed.await(10, TimeUnit.SECONDS));
    }

    /**
     * Detection starts on an IO thread; its receiver must be in place before the broadcast.
     */
    private static void awaitDetectorRegistered(Application app) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.getBroadcastReceiver() instanceof NetworkChangeNotifierAutoDetect) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("connectivity detection never started");
    }
}
