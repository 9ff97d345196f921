/*
 * Copies the data field of the page's JSON params to the system clipboard through ClipboardUtils
 * and answers the callback with success. A parse error is only printed and leaves the callback
 * unanswered.
 */
package com.valdanor.deliver.web.module;

import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.utils.ClipboardUtils;

import org.json.JSONObject;

/**
 * 复制剪切板
 */
public class JsBridgeSetClipboardDataModule implements JsContextAware {

    public static final String TAG = "Module_setClipboardData";

    @JsInterface
    public void setClipboardData(String params, JsApiResponseCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            ClipboardUtils.copyText(jsonObject.optString("data"));
            // A missing data key copies an empty string and still reports success.
            callback.onResponse(new JsApiReponse<>(true, 0, "success", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
