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
    public JsBridge bridge;

    public JsBridgeContext(Activity activity, JsonResultCallback sender, JsBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        this.sender = sender;
    }
}
