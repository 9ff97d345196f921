package com.valdanor.foundation.basekit.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.config.UserInfoManager;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.testing.ShownViews;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The role that the click events report as personnel_role (home shortcut, personal info code
 * entry): saved from biz_info.main_account_flag of the /user/info reply, and taken back by the
 * next reply that lacks it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserRoleJobTest {
    private volatile String bizInfo;

    @Test
    public void userInfoReplySetsTheRole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        AppContext.getInstance().getAccountManager().setLoginInfo("tok-9", "u-9");
        DeliverTestServer server = new DeliverTestServer((path, body, exchange) ->
                path.equals("/api/logistics_roubaix/user/info")
                        ? "{\"success\":true,\"error_code\":0,\"data\":{\"biz_info\":" + bizInfo + "}}" : null);
        try {
            UserInfoManager account = AppContext.getInstance().getAccountManager();
            bizInfo = "{\"join_org_flag\":1,\"main_account_flag\":1}";
            fetch();
            assertTrue(account.isMainAccount());
            assertTrue(account.isSupervisor());

            bizInfo = "{\"join_org_flag\":1}";
            fetch();
            assertFalse(account.isMainAccount());
            assertFalse(account.isSupervisor());
        } finally {
            server.stop();
        }
    }

    private static void fetch() {
        AtomicInteger results = new AtomicInteger();
        UserInfoApi.fetchUserInfo(new ParsedCallback<UserInfoResponse>() {
            @Override
            public void onResult(int code, UserInfoResponse response) {
                results.incrementAndGet();
            }

            @Override
            public void onRawResult(int code, String errorMsg) {
                results.incrementAndGet();
            }
        });
        ShownViews.waitFor(() -> results.get() > 0);
    }
}
