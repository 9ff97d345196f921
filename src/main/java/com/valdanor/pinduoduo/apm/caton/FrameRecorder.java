/*
 * Decides whether frame recording may start and registers a FrameDropListener with FrameRecorder2.
 * initFrameRecorder is called from CatonPlugin.start. In debug mode it always tries to start;
 * otherwise it tries at most once per ten-day interval, stored in the default preferences.
 * isFrameRecorderEnabled also requires the main process, a started plugin and a verbose config.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.os.Build;

import com.valdanor.pinduoduo.apm.caton.callback.FrameDropListener;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;

public class FrameRecorder {

    private static final String TAG = "Papm.Caton.FrameRecorder";

    private static final String APM_PREF_KEY_LAST_MONITOR_FRAME_TIME = "last_monitor_frame_time";

    /**
     * A missing stored time reads as 0, so the first run always qualifies.
     */
    static boolean shouldMonitorFrames() {
        // 获取当前时间和上次监控的时间
        long missionTime = ApmContext.getInstance().getDefaultPreferences()
                .getLong(APM_PREF_KEY_LAST_MONITOR_FRAME_TIME, 0L);
        long currentTime = ApmContext.getInstance().getConfig().getCurrentTimeMillis();

        // 计算时间差：当前时间减去上次监控时间
        long diffTime = currentTime - missionTime;

        // 判断时间差是否超过十天
        return diffTime > 864000000L;
    }

    static void saveMonitorTime() {
        ApmContext.getInstance().getDefaultPreferences().
                edit().
                putLong(APM_PREF_KEY_LAST_MONITOR_FRAME_TIME,
                        ApmContext.getInstance().getConfig().getCurrentTimeMillis()).
                apply();
    }

    static void initFrameRecorder() {
        // Debug mode skips the interval check and does not save a time, so the interval is left
        // unchanged.
        if (ApmProtocolConfig.getInstance().isDebugMode()) {
            startFrameRecording(new FrameDropListener() {
                @Override
                public void onFpsAndDropFrameInfo(FpsAndDropFrameInfo info) {

                }
            });
            return;
        }


        if (!shouldMonitorFrames()) {
            ApmLogger.debug(TAG, "initFrameRecorder not beyond monitor interval, return.");
            return ;
        }

        startFrameRecording(new FrameDropListener() {
            @Override
            public void onFpsAndDropFrameInfo(FpsAndDropFrameInfo info) {

            }
        });

        // Saving the time starts a new ten-day window, so later calls inside it return early
        // above.
        saveMonitorTime();
    }

    /**
     * This relies on CatonPlugin.start having set started and config before it calls
     * initFrameRecorder.
     */
    static boolean isFrameRecorderEnabled() {
        if(!ApmContext.getInstance().isMainProcess()){
            return false;
        }

        if(!CatonPlugin.getInstance().started){
            return false;
        }

        if(!CatonPlugin.getInstance().getConfig().isVerbose()){
            ApmLogger.debug(TAG, "initFrameRecorder not enable, return.");
            return false;
        }
        return true;
    }

    public static void startFrameRecording(FrameDropListener listener) {
        if(!isFrameRecorderEnabled()){
            ApmLogger.debug(TAG, "initFrameRecorder FrameRecorder not Enable, return.");
            return ;
        }

        // The frame callbacks need API level 16 (JELLY_BEAN) or higher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;

        FrameRecorder2.getInstance().addCallback(listener);
    }
}
