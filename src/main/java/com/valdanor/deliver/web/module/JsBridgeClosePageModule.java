/*
 * Lets the H5 page close its own container: on a closePage call it logs the content and finishes
 * the activity held in the context from setContext, without answering the callback.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.annotation.JsInterface;

/**
 * Description:H5页面销毁
 */

public class JsBridgeClosePageModule implements JsContextAware {
    public static final String TAG = "Module_closePage";

    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void closePage(String content, JsApiResponseCallback callback) {
        PLog.i(TAG, "" + content);
        // Relies on setContext having been called before any bridge call.
        mJsApiContext.activity.finish();
    }

    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        mJsApiContext = jsApiContext;
    }
}
