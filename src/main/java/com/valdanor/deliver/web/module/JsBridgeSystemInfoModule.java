/*
 * Answers the bridge's system info request by building a JsApiSystemInfo from the context given
 * through setContext. It always replies with success and code 0. The request string is only
 * logged.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.bean.JsApiSystemInfo;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;

public class JsBridgeSystemInfoModule implements JsContextAware {

    public static final String TAG = "Module_getSystemInfo";
    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void getSystemInfo(String name, JsApiResponseCallback callback) {
        PLog.i(TAG, name + "");
        // Until setContext runs, this passes a null context to the constructor.
        JsApiSystemInfo info = new JsApiSystemInfo(mJsApiContext);
        JsApiReponse<JsApiSystemInfo> reponse = new JsApiReponse<>(
                true, 0, "success", info);
        callback.onResponse(reponse);
    }

    @Override
    public void setContext(JsBridgeContext context) {
        this.mJsApiContext = context;
    }
}
