/*
 * Interface for receiving a cached main-thread log entry as an XLoggerInfo.
 */
package com.valdanor.pinduoduo.logcallback;

import com.tencent.mars.xlog.XLoggerInfo;

public interface XLogCacheListener {

    void notifyCacheMainThreadLog(XLoggerInfo info);

}
