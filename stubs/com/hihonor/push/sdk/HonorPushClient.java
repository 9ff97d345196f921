// Stand-in for the ROM vendor's push SDK client, which no registry serves. There is no vendor push
// service here: the device reports no support, and token calls answer with a failure.
package com.hihonor.push.sdk;

import android.content.Context;

public class HonorPushClient {
    /** Error code passed to callbacks when the push service is not on the device. */
    public static final int ERROR_SERVICE_MISSING = 8001001;

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return false;
    }

    /**
     * There is no push service to connect to, so nothing starts.
     */
    public void init(Context context, boolean autoInitEnabled) {
    }

    public void getPushToken(HonorPushCallback callback) {
        fail(callback);
    }

    public void deletePushToken(HonorPushCallback callback) {
        fail(callback);
    }

    private void fail(HonorPushCallback callback) {
        if (callback != null) {
            callback.onFailure(ERROR_SERVICE_MISSING, "push service not available");
        }
    }
}
