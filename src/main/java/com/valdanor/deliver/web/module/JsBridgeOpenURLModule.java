/*
 * Handles the openURL bridge call by launching an ACTION_VIEW intent for the page-supplied url.
 * The outcome goes both to the JavaScript callback and to an analytics click event, with the same
 * code in each: 0 on success, 2 when params is not valid JSON, and 1 when anything after parsing
 * throws.
 */
package com.valdanor.deliver.web.module;

import android.content.Intent;
import android.net.Uri;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.event.EventTracker;

import org.json.JSONObject;

/**
 * Web打开外部url
 */
public class JsBridgeOpenURLModule implements JsContextAware {

    public static final String TAG = "Module_openURL";

    private JsBridgeContext mJsApiContext;
    /**
     * Keeps the scene from the latest parsed call and is never reset, so when parsing fails the
     * event carries the previous call's scene, or null before any parse has succeeded.
     */
    private String mScene;

    @JsInterface
    public void openURL(String params, JsApiResponseCallback callback) {
        PLog.i(TAG, params + "");

        PLog.i(TAG, params + "");

        try {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(params);
                mScene = jsonObject.optString("scene");
            } catch (Exception e) {
                e.printStackTrace();
                // Malformed JSON is reported with code 2 and returns early, so the outer catch's
                // code 1 is left for failures while building or launching the intent.
                callback.onResponse(new JsApiReponse<>(false, 2, null, null));
                track(mScene, "2");
                return;
            }

            String url = jsonObject.optString("url");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            SensitiveApiGuard.startActivitySafe(mJsApiContext.activity, intent);
            callback.onResponse(new JsApiReponse<>(true, 0, "success", null));
            track(mScene, "0");
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResponse(new JsApiReponse<>(false, 1, null, null));
            track(mScene, "1");
        }
    }

    /**
     * Sends one click event with fixed page identifiers; only scene and the status string passed
     * by openURL vary between calls.
     */
    private void track(String scene, String openStatus) {
        EventTracker.newBuilder()
                .op("click")
                .append("page_sn", "117223")
                .append("page_el_sn", "7116804")
                .append("open_status", openStatus)
                .append("scene", scene)
                .track();
    }

    @Override
    public void setContext(JsBridgeContext context) {
        mJsApiContext = context;
    }
}
