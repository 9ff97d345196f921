/*
 * Returns the device position to the H5 page. Each call reads the static latitude and longitude
 * currently held by LocationEntity and sends them back at once as a success response with code 0,
 * without requesting a new fix.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.foundation.basekit.utils.LocationEntity;

/**
 * Description:定位模块
 */

public class JsBridgeGetLocationModule implements JsContextAware {

    public static final String TAG = "Module_getLocation";

    @JsInterface
    public void getLocation(String content, final JsApiResponseCallback callback) {
        PLog.i(TAG, "" + content);
        JsApiLocation data = new JsApiLocation();
        // The latitude is carried in the field named dimension, alongside longitude.
        data.dimension = LocationEntity.latitude;
        data.longitude = LocationEntity.longitude;
        callback.onResponse(new JsApiReponse<>(true, 0, "success", data));
    }

    public static class JsApiLocation {
        public double dimension;
        public double longitude;
    }
}
