/*
 * Event-reporting error listener that only writes the error code to the info log.
 */
package com.valdanor.foundation.basekit.event;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.event.error.EventErrorListener;

import java.util.Map;

public class EventErrorReporter implements EventErrorListener {
    private static final String TAG = "c";

    @Override
    public void onError(int errorCode, Map<String, String> data) {
        PLog.i(TAG, "Something wrong during reporting events, errorCode = " + errorCode);
    }
}
