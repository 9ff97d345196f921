/*
 * Receives a station position posted from the web page. The JSON params carry a data value, which
 * is deserialized into StationPositionInfo with Gson and handed to the bridge's onPosition.
 * setContext must be called first; any parse or delivery failure is only printed, and the
 * JavaScript callback is never answered.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.entity.StationPositionInfo;
import com.valdanor.foundation.basekit.utils.GsonUtil2;

import org.json.JSONObject;

/**
 * H5发送数据给Native
 */
public class JsBridgePostAddressDataToNativeModule implements JsContextAware {
    public static final String TAG = "Module_postAddressDataToNative";
    private JsBridgeContext jsApiContext;

    @JsInterface
    public void postAddressDataToNative(String params, JsApiResponseCallback callback) {
        try {

            PLog.i(TAG, "params:%s", params);
            JSONObject jsonObject = new JSONObject(params);
            // optString returns the text form of the value, so data may be sent either as a JSON
            // string or as a nested object and Gson parses it the same way.
            String dataStr = jsonObject.optString("data");

            StationPositionInfo positionInfo = GsonUtil2.fromJson(dataStr, StationPositionInfo.class);
            jsApiContext.bridge.onPosition(positionInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setContext(JsBridgeContext context) {
        this.jsApiContext = context;
    }
}
