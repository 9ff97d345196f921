/*
 * Collects per-method timing totals under "config_"-prefixed keys, plus a running grand total.
 * getCostTimeMap adds the total as an entry and returns the live internal map. After that first
 * read, only calls from the main process or the main thread are recorded.
 */
package com.valdanor.pinduoduo.arch.config.internal.stat;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ConfigCostTimeStat {

    private static final int MAX_COUNT = 1000;
    private volatile static ConfigCostTimeStat sInstance;
    private final Map<String, Long> map = new HashMap<>();
    private long totalTime = 0L;
    private volatile boolean isStated = false;
    private boolean isMainProcess = false;

    public static ConfigCostTimeStat instance() {
        if(sInstance == null){
            synchronized (ConfigCostTimeStat.class){
                if(sInstance == null){
                    sInstance = new ConfigCostTimeStat();
                }
            }
        }
        return sInstance;
    }

    public synchronized void statMethodTime(String method, long costTime) {
        if (isStated && !isMainProcess && Looper.getMainLooper() != Looper.myLooper()) {
            // 主线程以及主进程可以打点
            return;
        }
        // Because the test is size > 1000, new keys keep arriving until the map holds 1001
        // entries, and that count includes the total entry.
        if(map.size() > MAX_COUNT){
            // 数量太多
            return;
        }

        // Repeated calls for one method add up. For example, 5 ms and then 7 ms for "load" leave
        // config_load at 12.
        totalTime+=costTime;
        String key = "config_" + method;
        Long val = map.get(key);
        if(val == null){
            map.put(key, costTime);
        }else{
            val+= costTime;
            map.put(key, val);
        }

    }

    public void setMainProcess(boolean mainProcess) {
        isMainProcess = mainProcess;
    }

    /**
     * The returned map is the internal one, so callers see later updates, and its total entry
     * counts toward MAX_COUNT.
     */
    public synchronized Map<String, Long> getCostTimeMap() {
        isStated = true;
        map.put("config_total_cost_time", totalTime);
        return map;
    }
}
