package com.valdanor.pinduoduo.util;

import android.content.Intent;

/**
 * Looks at an alarm intent delivered to a service start.
 */
public interface IAlarmAnalyzer {
    void analyze(Intent intent, int startId);
}
