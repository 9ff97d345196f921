/*
 * Sends tracking events through the event library's builder after filtering and enriching them.
 * trackEvent drops PERF events during configured quiet windows and drops persistent PV or EPV
 * events that lack page_sn. It then adds the event's own map and the caller's extras, plus
 * rom_version for a few sub-ops. The singleton's constructor wires up DAU listening, the
 * EventStorage bridge and a config listener.
 */
package com.melvetor.android.common.stat;

import android.text.TextUtils;

import com.melvetor.android.common.stat.dau.DauListener;
import com.melvetor.android.common.util.RandomUtils;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.event.store.EventStorage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    private static final Map<EventStat.TrackEvent, Long> lastReportTimes = new HashMap<>();
    /**
     * Config key whose value is a JSON array of begin and end times in milliseconds; PERF events
     * are dropped while the current time falls in any range.
     */
    private String ignorePerfKey = "event_tracker.ignore_perf_time_range";
    private boolean ignoringPerf = false;
    /**
     * Time at which the cached ignoringPerf flag must be recomputed; 0 forces a refresh on the
     * next PERF event.
     */
    private long nextUpdatePerfTime = 0L;

    static {
        initStatic();
    }

    private EventTracker() {
        TrackListenerRegistry.registerListener(new DauListener());
        EventStorage.getInstance().addListener(new EventBridge());
        // A change to the key resets the refresh time, so the next PERF check re-reads the ranges
        // instead of waiting for the cached boundary.
        ConfigServiceProxy.getInstance().registerListener(ignorePerfKey, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (TextUtils.equals(key, ignorePerfKey)) {
                    nextUpdatePerfTime = 0;
                }
            }
        });
        init();
    }

    private static void initStatic() {

    }

    private void init() {

    }

    public static final EventTracker getInstance() {
        return TrackerHolder.INSTANCE;
    }

    private static class TrackerHolder {
        private static final EventTracker INSTANCE = new EventTracker();
    }

    /**
     * 接口：事件追踪
     *
     * @param event 事件定义类
     * @param other 事件携带的其他一些参数
     */
    public void track(IEvent event, Map<String, String> other) {
        // Always persistent, so a PV or EPV event without page_sn is dropped.
        trackEvent(null, event, other, true);
    }

    public void trackEvent(String url, IEvent event, Map<String, String> other, boolean persistent) {
        if (event != null && event.op() == EventStat.EventOp.PERF && isPerfIgnored()) {
            return;
        }

        if (persistent && !hasPageSn(event, other)) {
            Logger.error("Pdd.EventTrackerImpl", "empty page_sn of PV or ePV, skip");
            return;
        }

        // Event params are added before caller extras; a null event sets realtime to false and
        // contributes null extras and params.
        com.valdanor.pinduoduo.event.EventTracker.EventBuilder builder = com.valdanor.pinduoduo.event.EventTracker.newBuilder()
                .setPersistent(persistent)
                .setRealtime(event != null && event.secureReport())
                .setExtras(event != null ? event.localExtra() : null)
                .putAllParams(event != null ? event.valueMap() : null)
                .putAllParams(other);

        if (!TextUtils.isEmpty(url)) {
            builder.setUrl(url);
        }
        if (needsRomVersion(event, other)) {
            builder.putParam("rom_version", RomOsUtil.getRomVersion());
        }
        builder.send();
    }

    /**
     * Only PV and EPV events need a page_sn; it may come from the extras or the event map, and a
     * null event passes.
     */
    boolean hasPageSn(IEvent event, Map<String, String> other) {
        if (event == null) {
            return true;
        }
        if (event.op() != EventStat.EventOp.PV && event.op() != EventStat.EventOp.EPV) {
            return true;
        }
        if (other != null && !TextUtils.isEmpty(other.get("page_sn"))) {
            return true;
        }
        Map<String, String> valueMap = event.valueMap();
        if (valueMap != null && !TextUtils.isEmpty(valueMap.get("page_sn"))) {
            return true;
        }
        return false;
    }

    public static String generateUniqueId() {
        // An underscore, the local time value, another underscore and a ten-digit zero-padded
        // random number below Integer.MAX_VALUE; for time 5 and random 42 it yields _5_0000000042.
        return "_" + TimeStamp.getRealLocalTime().longValue() + "_"
                + String.format(Locale.US, "%010d", RandomUtils.getInstance().nextInt(Integer.MAX_VALUE));
    }


    private boolean isPerfIgnored() {
        long now = System.currentTimeMillis();
        if (now >= nextUpdatePerfTime) {
            refreshIgnorePerf(now);
        }
        return ignoringPerf;
    }

    private void refreshIgnorePerf(long now) {
        // Both are reset first, so a malformed or empty config leaves PERF events reported and,
        // through the check below, triggers no further refresh until the config changes.
        ignoringPerf = false;
        nextUpdatePerfTime = 0L;
        // [{"begin":unix_time_as_ms,"end":unix_time_as_ms}]
        String config = ConfigServiceProxy.getInstance().getConfiguration(ignorePerfKey, "[]");
        Logger.info("Pdd.EventTrackerImpl", "ignorePerf config=%s", config);
        if (!TextUtils.isEmpty(config)) {
            JSONArray array = null;
            try {
                array = new JSONArray(config);
            } catch (JSONException e) {
                Logger.info("Pdd.EventTrackerImpl", e);
            }
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        long begin = obj.optLong("begin");
                        long end = obj.optLong("end");
                        // Ranges are half-open, with begin inclusive and end exclusive; a missing
                        // begin or end reads as 0.
                        if (now >= begin && now < end) {
                            ignoringPerf = true;
                        }
                        // Tracks the earliest future boundary: the begin of a range not yet
                        // started or the end of one in progress. Example: at now 100 with ranges
                        // 50–150 and 200–300, the flag turns on and the next refresh is at
                        // min(150, 200) = 150.
                        if (begin > now || end > now) {
                            long cur = begin > now ? begin : end;
                            if (nextUpdatePerfTime == 0L) {
                                nextUpdatePerfTime = cur;
                            } else {
                                nextUpdatePerfTime = Math.min(nextUpdatePerfTime, cur);
                            }
                        }
                    }
                }
            }
        }
        if (nextUpdatePerfTime == 0L) {
            // No future boundary exists, so the result holds until the config listener resets it.
            nextUpdatePerfTime = Long.MAX_VALUE;
        }
        Logger.info("Pdd.EventTrackerImpl", "update ignorePerf=%b, nextUpdatePerfTime=%d", ignoringPerf, nextUpdatePerfTime);
    }

    private boolean needsRomVersion(IEvent event, Map<String, String> other) {
        // Only EVENT-op events with sub_op permission_check, screen_set or app_acted qualify;
        // sub_op is taken from the event map first and from the extras if that is empty.
        if (event == null || event.op() != EventStat.EventOp.EVENT) {
            return false;
        }
        Map<String, String> valueMap = event.valueMap();
        String subOp = "";
        if (valueMap != null) {
            subOp = valueMap.get("sub_op");
        }
        if (TextUtils.isEmpty(subOp)) {
            if (other != null) {
                subOp = other.get("sub_op");
            }
        }
        if (!Arrays.asList(new String[]{"permission_check", "screen_set", "app_acted"}).contains(subOp)) {
            return false;
        }
        String romVersion = "";
        if (valueMap != null) {
            romVersion = valueMap.get("rom_version");
        }
        if (TextUtils.isEmpty(romVersion) && other != null) {
            romVersion = other.get("rom_version");
        }
        if (!TextUtils.isEmpty(romVersion)) {
            return false;
        }
        return true;
    }


}
