/*
 * Maps service route keys to implementation class names in a static table that the class
 * initializer fills once, on first use. Router.hasRoute checks this table alongside the activity
 * route table.
 */
package com.valdanor.router;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class ServiceHub {
    static final Map<String, String> mRouteServiceTable = new HashMap<>(256);
    static {
        initRouter();
    }

    private static void initRouter() {
        SafeCollections.put(mRouteServiceTable, "IDynamicSoUploadTask", "com.valdanor.pinduoduo.dynamic_so.DynamicSoUploadTask");
        SafeCollections.put(mRouteServiceTable, "ROUTE_KEY_FOR_REQUEST_MONITOR_HELPER", "com.valdanor.startup.core.StationRequestMonitorHelper");
        SafeCollections.put(mRouteServiceTable, "ms_log_upload", "com.valdanor.startup.xlog.XlogUtil");
    }
}
