package com.valdanor.pdd_av_foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ImplRegistry;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LoggerImpl;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PddLogger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.startup.initTask.MediaCoreInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The media-core registry as MediaCoreInitTask fills it at start-up. */
@RunWith(RobolectricTestRunner.class)
public class MediaCoreRegistryTest {

    @Test
    public void afterInitTaskLogsReachLogger2AndExpValuesComeFromRemoteConfig() {
        new MediaCoreInitTask().init(RuntimeEnvironment.getApplication());

        PddLogger.getInstance().logInfo("T.MediaCore", "camera opened");
        PddLogger.getInstance().logWarn("T.MediaCoreWarn", "slow frame");
        List<ShadowLog.LogItem> info = ShadowLog.getLogsForTag("T.MediaCore");
        assertEquals(1, info.size());
        assertEquals(Log.DEBUG, info.get(0).type);
        assertEquals("camera opened", info.get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("T.MediaCoreWarn").get(0).type);

        String key = "ab_use_camera_2_6220";
        assertEquals(RemoteConfig.instance().getExpValue(key, "fallback"),
                ExpConfigShell.getInstance().getConfig(key, "fallback"));
        // A registered impl means no "no impl" warning is written.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExpConfigShell")) {
            assertTrue(item.msg, !item.msg.contains("no impl"));
        }
    }

    /** Registered by mistake: it has no no-arg constructor, so the logger cannot be built. */
    public static class LoggerWithPrefix implements LoggerImpl {
        public LoggerWithPrefix(String prefix) {
        }

        @Override
        public void logInfo(String tag, String msg) {
        }

        @Override
        public void logError(String tag, String msg, Throwable throwable) {
        }

        @Override
        public void logFormat(String tag, String format, Object... data) {
        }

        @Override
        public void logWarn(String tag, String msg) {
        }
    }

    @Test
    public void aLoggerClassThatCannotBeBuiltDropsTheLineInsteadOfFailing() {
        Class<? extends LoggerImpl> registered = ImplRegistry.loggerImpl;
        ImplRegistry.loggerImpl = LoggerWithPrefix.class;
        try {
            new PddLogger().logInfo("T.MediaCoreNoLogger", "camera opened");
            assertTrue(ShadowLog.getLogsForTag("T.MediaCoreNoLogger").isEmpty());
        } finally {
            ImplRegistry.loggerImpl = registered;
        }
    }
}
