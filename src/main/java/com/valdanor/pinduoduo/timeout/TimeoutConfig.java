package com.valdanor.pinduoduo.timeout;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

/**
 * Upload timeouts in milliseconds, from config: read/write (rw) and connect (co).
 */
public class TimeoutConfig {

    public static long getRwOverTime() {
        return NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("upload.rw_over_time", "30000"), 30000L);
    }

    public static long getCoOverTime() {
        return NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("upload.co_over_time", "15000"), 15000L);
    }
}
