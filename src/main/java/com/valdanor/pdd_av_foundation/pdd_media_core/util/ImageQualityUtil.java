/*
 * Holds one native SDK handle, where 0 means none. The library is loaded once and the handle is
 * created on first successful init. Detection without a handle returns -1. All public methods are
 * synchronized, so release cannot run during detection.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;

public class ImageQualityUtil {
    private long sdkHandle;
    private boolean sdkLoaded;

    public synchronized boolean initSdk(String modelPath) {
        if (!sdkLoaded) {
            sdkLoaded = TronApi.loadTronLib();
        }
        // With a handle already present, init returns true without creating another, and the new
        // model path is ignored.
        if (sdkLoaded && sdkHandle == 0) {
            sdkHandle = _createPaiSDK(modelPath);
        }
        return sdkHandle != 0;
    }

    public synchronized void releaseSdk() {
        if (sdkHandle != 0) {
            _releasePaiSDK(sdkHandle);
            sdkHandle = 0;
        }
    }

    public synchronized int detectQuality(int index, int direction, int scale, byte[] data, int width, int height) {
        if (sdkHandle == 0) {
            return -1;
        }
        return _detectImageQuality(sdkHandle, index, direction, scale, data, width, height);
    }


    private native long _createPaiSDK(String path);

    private native int _detectImageQuality(long handle, int index, int direction, int scale, byte[] data, int width, int height);

    private native void _releasePaiSDK(long handle);
}
