package com.valdanor.deliver;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen for a logged-in courier: four tabs, the home tab first (it asks the server for
 * the home page), and a tap on another tab swaps the shown fragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainTabsJobTest {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private DeliverTestServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        AppContext.getInstance().getAccountManager().setLoginInfo("tok-7", "u-7");
        server = new DeliverTestServer(this::reply);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String reply(String path, String body, HttpExchange exchange) {
        requests.add(path);
        if (path.equals("/api/logistics_roubaix/homepage")) {
            return "{\"success\":true,\"error_code\":0,\"data\":{\"waybill_info\":{\"title\":\"面单\",\"waybill_status_code\":0}}}";
        }
        return null;
    }

    @Test
    public void fourTabsAndSwitching() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("首页", title(activity, R.id.checked_home));
        assertEquals("任务", title(activity, R.id.checked_assignment));
        assertEquals("消息", title(activity, R.id.checked_msg));
        assertEquals("我的", title(activity, R.id.checked_person));
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertNotNull(home);
        assertTrue(home.isVisible());
        waitFor(() -> requests.contains("/api/logistics_roubaix/homepage"));

        activity.findViewById(R.id.checked_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment message = activity.getSupportFragmentManager().findFragmentByTag("MessageFragment");
        assertNotNull(message);
        assertTrue(message.isVisible());
        assertFalse(home.isVisible());
    }

    private static String title(MainActivity activity, int tabId) {
        View tab = activity.findViewById(tabId);
        return ((TextView) tab.findViewById(R.id.checked_title_txt)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }
}
