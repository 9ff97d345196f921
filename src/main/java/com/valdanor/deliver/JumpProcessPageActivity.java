/*
 * Routes an incoming intent and then closes, with no screen of its own. Intents without the
 * pdddeliver scheme are acted on only when they come from a notification: the home page opens and
 * the push is routed. For pdddeliver intents, a logged-in user gets the home page plus any jump
 * URL. A logged-out user is sent to login instead. Exceptions are logged, and the finally block
 * finishes the activity.
 */
package com.valdanor.deliver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.push.MsgPushController;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.router.Router;

public class JumpProcessPageActivity extends BaseActivity {
    public static PatchInvoker patchRegistry;

    @Override
    public int getLayoutId() {
        // Returns -1 instead of a layout resource; initViews is likewise empty.
        return -1;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (PatchProxy.invokeWithArgs(new Object[]{intent}, this, patchRegistry, false, 9).handled) {
            return;
        }
        try {
            PLog.i("JumpProcessPageActivity", "parseIntent intent: " + intent);
            if (null == intent) {
                return;
            }

            // TextUtils.equals treats a null scheme as unequal, so such intents fall into the
            // notification check.
            if (!TextUtils.equals(intent.getScheme(), "pdddeliver")) {
                if (MsgPushController.isFromNotification(intent)) {
                    openHome();
                    MsgPushController.routePushIntent(intent, this, "JumpProcessPageActivity_FromNotification");
                    return;
                }
                return;
            }

            if (AppContext.getInstance().getAccountManager().isLoggedIn()) {
                openHome();
                Uri data = intent.getData();
                if (data != null) {
                    PLog.i("JumpProcessPageActivity", "parseIntent data: " + data);
                    String type = data.getQueryParameter("type");
                    if (TextUtils.equals(type, "jump") && !TextUtils.isEmpty(data.getQueryParameter("url"))) {
                        PmmReportUtil.reportPushEvent("push_arrive", data.getQueryParameter("url"),
                                "JumpProcessPageActivity");
                        UrlRouter.getInstance().open(this, data.getQueryParameter("url"));
                    }
                }
            } else {
                Logger2.log("JumpProcessPageActivity", "not login");
                PmmReportUtil.reportPushEvent("not_login", "", "JumpProcessPageActivity");
                Router.build("login_activity").go(this);
            }
        } catch (Exception e) {
            PLog.e("JumpProcessPageActivity", Log.getStackTraceString(e));
        } finally {
            // Runs on every path inside the try, including the early returns and caught
            // exceptions.
            finish();
        }
    }

    @Override
    public void initViews() {
    }

    private void openHome() {
        if (PatchProxy.invoke(this, patchRegistry, false, 22).handled) {
            return;
        }
        // the experiment switch skips opening the home page
        if (AbTestManager.getBoolean("ab_jump_process_not_go_home_13700", false)) {
            return;
        }
        // Routes to home with an empty bundle.
        Router.build("home").with(new Bundle()).go(this);
    }
}
