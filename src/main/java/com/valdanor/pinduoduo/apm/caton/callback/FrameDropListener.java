package com.valdanor.pinduoduo.apm.caton.callback;

import com.valdanor.pinduoduo.apm.caton.FpsAndDropFrameInfo;

import java.util.Map;

/**
 * Receives each finished frame record and may add data to the frame report.
 */
public interface FrameDropListener {
    void onFpsAndDropFrameInfo(FpsAndDropFrameInfo info);

    default Map<String, String> getOtherData() {
        return null;
    }
}
