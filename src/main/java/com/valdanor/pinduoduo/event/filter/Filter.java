package com.valdanor.pinduoduo.event.filter;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Drops stored logs that a domain no longer takes: logs of blocked app versions, and logs older
 * than the conf's minimum time.
 */
public class Filter {

    private final FilterConf conf;

    public Filter(FilterConf conf) {
        this.conf = conf;
    }

    /**
     * @param version the log's app_version, or null when it has none
     * @param time    the log's time in milliseconds
     */
    public boolean accept(String version, long time) {
        if (conf == null) {
            return true;
        }
        if (!TextUtils.isEmpty(version) && conf.blockedVersions.contains(version)) {
            return false;
        }
        return time >= conf.minTime;
    }

    public static class FilterConf {
        public Set<String> blockedVersions = new HashSet<>();
        public long minTime;
    }
}
