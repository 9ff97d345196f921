/*
 * Receives WeChat OpenSDK callbacks for this app: onCreate logs the launching intent's extras,
 * builds an IWXAPI for the configured app id and passes the intent to handleIntent, which calls
 * back onReq or onResp on this activity. onResp logs the response's error text and code and then
 * closes the screen, while onReq only logs.
 */
package com.valdanor.deliver.wxapi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.WeChatConfig;

public class WXEntryActivity extends FragmentActivity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivityLog";
    public static PatchInvoker patchInvoker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each method first passes its arguments and a fixed id to PatchProxy.proxy; when the
        // result reports isSupported, the method returns without running the rest of its body.
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, patchInvoker, false, 2681).isSupported) {
            return;
        }
        super.onCreate(savedInstanceState);
        Logger2.c(TAG, "onCreate");
        if (getIntent() != null && getIntent().getExtras() != null) {
            PLog.i(TAG, getIntent().getExtras().toString());
        }

        // The final true asks the SDK to check the calling app's signature.
        IWXAPI api = WXAPIFactory.createWXAPI(this, WeChatConfig.getAppId(), true);
        api.handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq req) {
        if (PatchProxy.proxy(new Object[]{req}, this, patchInvoker, false, 2682).isSupported) {
            return;
        }
        if (req == null) return;
        PLog.i(TAG, "onReq");

    }

    @Override
    public void onResp(BaseResp resp) {
        if (PatchProxy.proxy(new Object[]{resp}, this, patchInvoker, false, 2688).isSupported) {
            return;
        }
        if (resp != null) {
            PLog.i(TAG, "onResp: " + resp.errStr);
            PLog.i(TAG, "onResp: 错误码" + resp.errCode);
        }
        finish();
    }

}
