/*
 * Bundles what bridge modules receive from the host: the activity, the sender that NativeCallback
 * hands each JSON result to, and a listener that accepts station position info.
 */
package com.valdanor.deliver.web;

import android.app.Activity;

import com.valdanor.deliver.web.callback.JsonResultCallback;
import com.valdanor.foundation.basekit.entity.StationPositionInfo;

public class JsBridgeContext {

    public interface PositionListener {
        void onPosition(StationPositionInfo positionInfo);
    }

    public Activity activity;
    public JsonResultCallback sender;
    public PositionListener bridge;

    public JsBridgeContext(Activity activity, JsonResultCallback sender, PositionListener bridge) {
        this.activity = activity;
        this.bridge = bridge;
        this.sender = sender;
    }
}
