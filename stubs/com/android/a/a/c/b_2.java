// Stand-in for a type of the web-kernel SDK, which no registry serves.
package com.android.a.a.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Load metric of a static resource, handed to the kernel's reporter.
 */
public class b_2 {
    final String url;
    final String startTime;
    final String endTime;
    final String tabInfo;
    final Map<String, Long> extraData = new HashMap<>();

    b_2(String url, String startTime, String endTime, String tabInfo) {
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tabInfo = tabInfo;
    }

    public void a(Map<String, Long> extra) {
        if (extra != null) {
            extraData.putAll(extra);
        }
    }

    public static class a_2 {
        private String url;
        private String startTime;
        private String endTime;
        private String tabInfo;

        public a_2 a(String url) {
            this.url = url;
            return this;
        }

        public a_2 b(String startTime) {
            this.startTime = startTime;
            return this;
        }

        public a_2 c(String endTime) {
            this.endTime = endTime;
            return this;
        }

        public a_2 d(String tabInfo) {
            this.tabInfo = tabInfo;
            return this;
        }

        public b_2 a() {
            return new b_2(url, startTime, endTime, tabInfo);
        }
    }
}
