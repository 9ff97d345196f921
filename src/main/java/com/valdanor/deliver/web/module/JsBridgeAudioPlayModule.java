/*
 * Plays a sound when the H5 page asks for one. The JSON content is parsed for audioId, and only
 * the value 1001 triggers AudioPlayerManager's check-price sound on the context's activity. Other
 * ids do nothing, the callback is never answered, and parse or playback exceptions are logged with
 * their stack trace.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.foundation.basekit.feedback.AudioPlayerManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import org.json.JSONObject;

public class JsBridgeAudioPlayModule implements JsContextAware {

    public static final String TAG = "Module_audioPlay";
    private JsBridgeContext mJsApiContext;

    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        mJsApiContext = jsApiContext;
    }

    @JsInterface
    public void audioPlay(String content, JsApiResponseCallback callback) {
        PLog.i(TAG, "content:" + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optInt yields 0 when audioId is missing or not numeric, so such requests fall
            // through without playing anything.
            int audio = jsonObject.optInt("audioId");
            if (audio == 1001) {
                AudioPlayerManager.getInstance().playCheckPriceSound(mJsApiContext.activity);
            }
        } catch (Exception e) {
            PLog.e(TAG, SafeCollections.getStackTraceString(e));
        }
    }
}
