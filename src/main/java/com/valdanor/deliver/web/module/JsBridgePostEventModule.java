/*
 * Forwards a web page's postEvent call into the app's message center. The raw params are parsed
 * with Gson into a JsonObject and sent as the data entry of an h5_notification_event message. The
 * callback is never answered, and postEvent does not read the stored context.
 */
package com.valdanor.deliver.web.module;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;

import org.json.JSONException;

/**
 * 用于给webview postEvent
 */
public class JsBridgePostEventModule implements JsContextAware {
    public static final String TAG = "Module_postEvent";
    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void postEvent(String params, JsApiResponseCallback callback) {
        PLog.i(TAG, params + "");
        Message2 message2 = new Message2("h5_notification_event");
        // Parsing sits outside the try block, and the catch covers only the JSONException declared
        // by the payload put.
        JsonObject paramsJO = GsonUtil2.fromJson(params, JsonObject.class);
        try {
            // The Gson JsonObject is stored as is under data in the message payload, with no
            // conversion to org.json types.
            message2.payload.put("data", paramsJO);
            MessageCenter.getInstance().send(message2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(JsBridgeContext context) {
        this.mJsApiContext = context;
    }
}
