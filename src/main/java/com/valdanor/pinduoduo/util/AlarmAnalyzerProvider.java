/*
 * Supplies one shared IAlarmAnalyzer. On the first getAnalyzer call it is built by reflection from
 * analyzerClass, or it becomes a lambda that forwards to an empty handler when no class is set or
 * construction fails.
 */
package com.valdanor.pinduoduo.util;

import android.content.Intent;

public class AlarmAnalyzerProvider {
    private static volatile IAlarmAnalyzer analyzer;
    /**
     * Read only on the first getAnalyzer call, so a value set after that has no effect on the
     * cached analyzer.
     */
    private static Class<? extends IAlarmAnalyzer> analyzerClass;

    private AlarmAnalyzerProvider() {
    }

    public static IAlarmAnalyzer getAnalyzer() {
        if (analyzer == null) {
            synchronized (AlarmAnalyzerProvider.class) {
                if (analyzer == null) {
                    analyzer = createAnalyzer(analyzerClass);
                }
            }
        }
        return analyzer;
    }

    private static IAlarmAnalyzer createAnalyzer(Class<? extends IAlarmAnalyzer> analyzerClass) {
        IAlarmAnalyzer analyzer = null;
        if (analyzerClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any exception is
                // printed, and the fallback below is used instead.
                analyzer = analyzerClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fall back to a no-op analyzer
        if (analyzer == null) {
            analyzer = (intent, flags) -> {
                handleAlarmIntent(intent, flags);
            };
        }

        return analyzer;
    }

    private static void handleAlarmIntent(Intent intent, int startId) {
    }
}
