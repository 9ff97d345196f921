/*
 * Runs a periodic config refresh while the app is in the foreground, using static state shared
 * across the class. initAsync delays initTask by 10 seconds plus up to five random minutes.
 * initTask checks the remote switch, gets a worker handler and posts checkTask through startTask.
 * Each run of checkTask triggers a manual update, reports it and reposts itself with a new random
 * delay. updateTimeTask pauses or resumes this cycle, checkUpdateTime restarts it at most once per
 * local interval, and its intervals and switch come from one JSON config value.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运行中定时任务逻辑
 */
public class TimeTask {
    private static final String TAG = "PinRC.TimeTask";
    private static final int DEFAULT_INTERVAL_MS = 5 * 60 * 1000;
    private static final int MAX_RANDOM_MS = 5 * 60 * 1000; // 随机启动延迟最大为5分钟
    private static final int LOCAL_CHECK_DEFAULT_MS = 5 * 1000; // 本地检查默认间隔为5S
    private static final String UPDATE_TIME_CHECK_KEY = "config.gateway_update_time_check";
    private static final String TIME_TASK_INIT_KEY = "time_task_has_init";
    private static final String GATEWAY_INTERVAL_KEY = "gatewayUpdateCheckInterval";
    private static final String LOCAL_INTERVAL_KEY = "localTaskCheckInterval";
    private static final String OPEN_CHECK_KEY = "openTimeCheck";
    private static final String CONFIG_UPDATE_TYPE = "config_check_update";
    private static final String DEFAULT_CONFIG_JSON = "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}";
    /**
     * Random part, 0 to 5 minutes, of the initial delay used by initAsync.
     */
    private static long randomStartMs;
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static Runnable checkTask;
    private static PddHandler handler;
    private static long lastCheckTime;
    /**
     * True while updateTimeTask has paused the cycle. startTask and checkTask then post nothing,
     * and checkUpdateTime does nothing.
     */
    private static boolean activityDuration;
    /**
     * Gateway interval in milliseconds; it is parsed again only when the config string differs
     * from intervalConfig.
     */
    private static long intervalMs;
    private static Object timeLock = new Object();
    private static boolean openTimeCheck;
    /**
     * The config string last parsed by isOpenTimeCheck; openTimeCheck holds the switch read from
     * it.
     */
    private static String lastConfig;
    private static int localCheckInterval;
    private static String intervalConfig;


    public void initAsync() {
        randomStartMs = (long) (Math.random() * MAX_RANDOM_MS);
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#initConfigAsync", new Runnable() {
            @Override
            public void run() {
                initTask();
            }
        }, 10000L + randomStartMs, TimeUnit.MILLISECONDS);
        Logger2.info(TAG, "initAsync startRandomTime : " + randomStartMs);
    }

    private void initTask() {
        try {
            if (!isOpenTimeCheck()) {
                Logger2.warn(TAG, "init switch not open");
                Initializer.getMyMMKV().putBoolean(TIME_TASK_INIT_KEY, false);
                return;
            }
            // This flag is read by checkUpdateTime and defaults to true when absent. Turning the
            // switch off writes it as false.
            if(!Initializer.getMyMMKV().getBoolean(TIME_TASK_INIT_KEY, true)){
                Initializer.getMyMMKV().putBoolean(TIME_TASK_INIT_KEY, true);
            }
            initHandler();
            checkTask = new Runnable() {
                @Override
                public void run() {
                    // In the background and not paused, nothing is reposted, so the cycle stops
                    // until checkUpdateTime or updateTimeTask calls startTask again.
                    if (!activityDuration && RemoteConfig.getRcProvider().isForeground()) {
                        Logger2.info(TAG, "init start check");
                        RemoteConfig.instance().updateConfigManually();
                        Map<String, String> tags = new HashMap<>();
                        Map<String, String> tagsCvv = new HashMap<>();
                        SafeCollections.put(tagsCvv, "type", CONFIG_UPDATE_TYPE);
                        SafeCollections.put(tags, "type", "queryCvvRequest");
                        RemoteConfig.getRcProvider().pmmReport(10880, tags, tagsCvv, null);
                        startTask();
                    } else if (activityDuration){
                        Logger2.info(TAG, "remove task");
                        removeTask();
                    }
                }
            };
            startTask();
            // This is set after the first startTask call, and checkUpdateTime does nothing before
            // it.
            initialized.compareAndSet(false ,true);
        } catch (Exception e) {
            Logger2.error(TAG, "init exception", e);
        }
    }

    private static void removeTask() {
        handler.removeCallbacks(checkTask);
    }

    private static void initHandler() {
        handler = ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS);
    }

    /**
     * True when no handler has been obtained yet, that is, before initTask runs; callers return
     * early in that case.
     */
    private static boolean hasHandler() {
        return handler == null;
    }

    synchronized private static void startTask() {
        long startTime = System.currentTimeMillis();
        if (hasHandler()) {
            Logger2.warn(TAG, "startTime mHandler is null");
            return;
        }
        // Any pending run is removed first, so at most one checkTask stays queued however often
        // this is called.
        removeTask();
        if (activityDuration) {
            Logger2.warn(TAG, "startTime sIsActivityDuration is on");
            return;
        }
        try {
            if(!isOpenTimeCheck()){
                Logger2.warn(TAG, "startTime isOpenTimeCheck is closed");
                return;
            }
            String config = RemoteConfig.instance().get(UPDATE_TIME_CHECK_KEY, DEFAULT_CONFIG_JSON);
            if (intervalMs == 0 || !config.equals(intervalConfig)) {
                JSONObject json = new JSONObject(config);
                intervalMs = json.optInt(GATEWAY_INTERVAL_KEY, DEFAULT_INTERVAL_MS);
                intervalConfig = config;
            }
            int localCheckInterval = getLocalInterval();
            // 在 [本地检查间隔, 网关检查间隔) 内随机选取延迟
            long delayTime = (long) (Math.random() * (intervalMs - localCheckInterval) + localCheckInterval);
            postTask(delayTime);
            long costTime = System.currentTimeMillis() - startTime;
            Logger2.info(TAG, "startTime delayTime: " + intervalMs + " random time: " + delayTime + " cost time: " + costTime);
        } catch (Exception e) {
            Logger2.error(TAG, "getUpdateTaskInterval exception", e);
        }
    }

    private static void postTask(long delayTime) {
        handler.postDelayed("RemoteConfig#postDelay", checkTask, delayTime);
    }

    public static void checkUpdateTime() {
        long curTime = System.currentTimeMillis();
        // For example, with a 5000 ms local interval, a call 3 seconds after the previous restart
        // is ignored. Only the main process restarts the cycle.
        if (!activityDuration && Initializer.getMyMMKV().getBoolean(TIME_TASK_INIT_KEY, true) && initialized.get() && curTime - lastCheckTime > getLocalInterval() && MUtils.isMainProcess()) {
            synchronized (timeLock) {
                lastCheckTime = curTime;
            }
            startTask();
        }
    }

    private static int getLocalInterval() {
        // The value is parsed on first use and cached while it is nonzero, and a parse error falls
        // back to 5000 ms. A configured value of 0 is parsed again on each call.
        if (localCheckInterval == 0) {
            String config = RemoteConfig.instance().get(UPDATE_TIME_CHECK_KEY, DEFAULT_CONFIG_JSON);
            try {
                JSONObject json = new JSONObject(config);
                localCheckInterval = json.optInt(LOCAL_INTERVAL_KEY, LOCAL_CHECK_DEFAULT_MS);
            } catch (JSONException e) {
                Logger2.error(TAG, "getUpdateTaskInterval exception", e);
                localCheckInterval = 5000;
            }
        }
        return localCheckInterval;
    }

    public static void updateTimeTask(boolean isActivityDuration) {
        Logger2.info(TAG, "updateTimeTask isActivityDuration: " + isActivityDuration);
        // The new value is stored before the handler check, so a pause set before initTask also
        // stops its first startTask.
        if (activityDuration == isActivityDuration) {
            Logger2.warn(TAG, "updateTimeTask  isActivityDuration is equal current value");
            return;
        }
        activityDuration = isActivityDuration;
        if (hasHandler()) {
            Logger2.warn(TAG, "updateTimeTask mHandler is null");
            return;
        }
        if (isActivityDuration) {
            removeTask();
        } else {
            startTask();
        }
    }

    public static boolean isOpenTimeCheck() {
        String config = RemoteConfig.instance().get(UPDATE_TIME_CHECK_KEY, DEFAULT_CONFIG_JSON);
        // A failed parse returns false and leaves lastConfig as it was, so the next call parses
        // again. The default JSON turns the switch on, but a config that lacks openTimeCheck turns
        // it off, which also stores the init flag as false.
        if (lastConfig != null && SafeCollections.equalsObject(lastConfig, config)) {
            return openTimeCheck;
        }
        try {
            JSONObject json = new JSONObject(config);
            openTimeCheck = json.optBoolean(OPEN_CHECK_KEY, false);
            Logger2.info(TAG, "isOpenTimeCheck openTimeCheck: " + openTimeCheck);
            if(!openTimeCheck){
                Initializer.getMyMMKV().putBoolean(TIME_TASK_INIT_KEY, false);
            }
            lastConfig = config;
            return openTimeCheck;
        } catch (JSONException e) {
            Logger2.error(TAG, "isOpenTimeCheck exception", e);
        }
        return false;
    }

}
