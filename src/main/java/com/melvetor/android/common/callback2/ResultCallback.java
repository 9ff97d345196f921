/*
 * Receives device identifier maps. By default the two-map overload forwards only the first map.
 */
package com.melvetor.android.common.callback2;

import java.util.Map;

public interface ResultCallback {
    void onResult(Map<String, String> deviceMap);
    default void onResult(Map<String, String> deviceId, Map<String, String> deviceHash) {
        onResult(deviceId);
    }
}
