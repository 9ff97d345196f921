package com.valdanor.deliver.personal;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "mine" tab of the main screen: a tap on it shows PersonalFragment2, which fetches the user
 * info and the wallet details of the logged-in courier and shows them in its first row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class PersonalTabJobTest {
    private DeliverTestServer server;

    @Before
    public void setUp() throws Exception {
        AppContext.getInstance().getAccountManager().setLoginInfo("tok-9", "u-9");
        server = new DeliverTestServer(this::reply);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String reply(String path, String body, HttpExchange exchange) {
        // The courier's data is served only with the token of the login.
        if (!"tok-9".equals(exchange.getRequestHeaders().getFirst("AccessToken"))) {
            return "{\"success\":false,\"error_code\":40001}";
        }
        if (path.equals("/api/logistics_roubaix/user/info")) {
            return "{\"success\":true,\"error_code\":0,\"data\":{\"emp_info\":{\"emp_name\":\"Lin\"},"
                    + "\"company_info\":{\"site_name\":\"North Station\"},\"biz_info\":{\"join_org_flag\":1}}}";
        } else if (path.equals("/api/logistics_roubaix/user/center/details")) {
            return "{\"success\":true,\"error_code\":0,\"data\":{\"wallet_info\":{\"total_balance\":\"12.50\","
                    + "\"today_income\":\"3.00\",\"available_balance\":\"9.50\",\"show_flag\":true}}}";
        }
        return null;
    }

    @Test
    public void userInfoAndWalletShowInTheFirstRow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.checked_person).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("PersonalFragment").getView()
                .findViewById(R.id.home_list);

        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View row = list.getChildAt(0);
            return row != null && row.findViewById(R.id.total_balance) != null
                    && "12.50".contentEquals(text(row, R.id.total_balance));
        });
        View row = list.getChildAt(0);
        assertEquals("Lin", text(row, R.id.name));
        assertEquals("North Station", text(row, R.id.dept));
        assertEquals("9.50", text(row, R.id.available_balance));
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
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
