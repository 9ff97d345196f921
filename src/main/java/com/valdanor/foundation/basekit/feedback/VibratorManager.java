/*
 * Keeps a single instance that looks up the system vibrator once, on the first getInstance call,
 * from the application context through SensitiveApiGuard, and vibrates on request.
 */
package com.valdanor.foundation.basekit.feedback;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Vibrator;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.uikit.SensitiveApiGuard;

/**
 * 震动管理器
 *
 */
public class VibratorManager {
    private static class InstanceHolder {
        private static VibratorManager instance = new VibratorManager();
    }
    private VibratorManager() {
        initVibrator();
    }

    public static VibratorManager getInstance() {
        return VibratorManager.InstanceHolder.instance;
    }

    Vibrator mVibrator;

    private void initVibrator() {
        mVibrator = (Vibrator) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.VIBRATOR_SERVICE);
    }

    public void vibrate() {
        // Does nothing when the service lookup returned null or the device reports no vibrator.
        if (mVibrator != null && mVibrator.hasVibrator()) {
            PLog.i("DeliverVibratorManger", "mVibrator ing");
            // Each call passes the same fixed 2000L duration.
            SensitiveApiGuard.vibrate(mVibrator, 2000L);
        }
    }
}
