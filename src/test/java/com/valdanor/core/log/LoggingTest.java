package com.valdanor.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.tencent.mars.xlog.PLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static ShadowLog.LogItem only(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        assertEquals(tag, 1, items.size());
        return items.get(0);
    }

    @Test
    public void loggerLogger2AndPLogLinesReachTheAndroidLog() {
        Logger2.info("T.Logger2", "count:%d, name:%s", 3, "a");
        Logger.e("T.Logger", "load failed", new IllegalStateException("boom"));
        PLog.w("T.PLog", "100% plain");
        Logger2.warn("T.BadFormat", "value %d", "x");

        ShadowLog.LogItem info = only("T.Logger2");
        assertEquals(Log.INFO, info.type);
        assertEquals("count:3, name:a", info.msg);

        ShadowLog.LogItem error = only("T.Logger");
        assertEquals(Log.ERROR, error.type);
        assertTrue(error.msg, error.msg.startsWith("load failed\njava.lang.IllegalStateException: boom"));

        ShadowLog.LogItem plain = only("T.PLog");
        assertEquals(Log.WARN, plain.type);
        assertEquals("100% plain", plain.msg);

        // A format that does not match its arguments is written with the arguments appended.
        assertEquals("value %d [x]", only("T.BadFormat").msg);
    }
}
