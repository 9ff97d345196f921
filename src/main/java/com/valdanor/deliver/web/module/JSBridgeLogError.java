/*
 * Receives an error report from the H5 page through the JS bridge and only writes its raw content
 * to the log. The callback is never answered and the stored context is never read.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.annotation.JsInterface;

/**
 * Description:通知hybrid H5浏览器报错信息
 */

public class JSBridgeLogError implements JsContextAware {
    public static final String TAG = "Module_logError";

    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void logError(String content, JsApiResponseCallback callback) {
        PLog.i(TAG, "" + content);
    }

    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        mJsApiContext = jsApiContext;
    }
}
