package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreConnectionQuickCallManager {
    private static final String TAG = "PreConnectionQuickCallManager";
    private static final String CONFIG_KEY = "Network.preconnection_config_6500";
    private static final String MULTI_ACTIVE_KEY = "ab_gray_enable_web_multi_active_6460";
    private static volatile PreConnectionQuickCallManager instance;
    /**
     * Static and settable at any time; until it is set, getRedirectHostList returns null.
     */
    private static IRedirectHostCollector redirectHostCollector;
    private ConcurrentHashMap<String, PreConnectQuickCall> preConnectCalls = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole on each successful parse; starts with the defaults in
     * PreConnectionConfig.
     */
    private PreConnectionConfig config = new PreConnectionConfig();
    /**
     * Starts false and reads true only between onForeground and onBackground.
     */
    private boolean foreground = false;

    private PreConnectionQuickCallManager() {
        updateConfig(ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, ""), true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevData, String currData) {
                updateConfig(currData, false);
            }
        });
    }
    public static void setRedirectHostCollector(IRedirectHostCollector hostCollector) {
        redirectHostCollector = hostCollector;
    }
    /**
     * Returns null when the flag is off, the host is empty or no collector is set, so callers
     * check for null before iterating.
     */
    public List<String> getRedirectHostList(String originHost) {
        if (!AbTestManager.getAbTest().isFlowControl(MULTI_ACTIVE_KEY, false)) {
            Logger2.info(TAG,"getRedirectHostList, ab false");
            return null;
        }
        if (TextUtils.isEmpty(originHost)) {
            Logger2.warn(TAG, "getRedirectHostList, originHost empty");
            return null;
        }
        if (redirectHostCollector != null) {
            return redirectHostCollector.getRedirectHostList(originHost);
        }
        return null;
    }
    /**
     * Empty data leaves the current config in place, and a parse error is only logged, so the
     * previous values stay in use.
     */
    private void updateConfig(String data, boolean init) {
        try {
            if (!TextUtils.isEmpty(data)) {
                config = JSONFormatUtils.fromJson(data, PreConnectionConfig.class);
                Logger2.info(TAG, "updateConfig:%s init:%s", data, init);
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "updateConfig init:%s ,error:%s", init, e.getMessage());
        }
    }

    public boolean registerPreConnectionCall(PreConnectQuickCall call) {
        boolean notExist;
        // the same noKeepAliveUrl can only create one keepAlive Task
        synchronized (this) {
            // The lock makes the containsKey-then-put pair atomic; without it, two calls for the
            // same origin could both see it absent and both start tasks.
            notExist = !preConnectCalls.containsKey(call.getNoKeepAliveUrl());
            if (notExist) {
                preConnectCalls.put(call.getNoKeepAliveUrl(), call);
            }
        }
        Logger2.info(TAG, "notExistKeepAliveFlag:%s", notExist);
        return notExist;
    }

    public void unregisterPreConnectionCall(PreConnectQuickCall call) {
        preConnectCalls.remove(call.getNoKeepAliveUrl());
        Logger2.info(TAG, "unregisterPreConnectionCall:preConnectTaskId:%s, noKeepAliveUrl:%s", call.getPreConnectTaskId(), call.getNoKeepAliveUrl());
    }

    public static PreConnectionQuickCallManager getInstance() {
        if (null == instance) {
            synchronized (PreConnectionQuickCallManager.class) {
                if (null == instance) {
                    instance = new PreConnectionQuickCallManager();
                }
            }
        }
        return instance;
    }

    public int getInitDelay() {
        return config.initDelay;
    }

    public int getKeepAliveDuration() {
        return config.keepAliveDuration;
    }

    /**
     * Retries after a failed keep-alive send happen only while in foreground.
     */
    public boolean isEnableRetryWhenFail() {
        return foreground;
    }

    public void onForeground() {
        Logger2.info(TAG, "onForeground");
        this.foreground = true;
        // The flag changes at once, but resuming runs later on the network handler thread.
        NetworkHandlerProvider.getHandler().post("PreConnectionQuickCallManager#onForeground", new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, PreConnectQuickCall> entry:preConnectCalls.entrySet()) {
                    if (null != entry.getValue()) {
                        // resume after what is left of the keep-alive period since the last send
                        long duration = SystemClock.elapsedRealtime() - entry.getValue().getLastSendKeepAliveTaskTime();
                        // With keepAliveDuration 50000 and a last send 20000 ms ago, the delay is
                        // 30000; if more than 50000 ms have passed, the delay stays 0 and the task
                        // runs at once.
                        long left =  config.keepAliveDuration;
                        int delay = 0;
                        if (duration <= config.keepAliveDuration) {
                            delay = (int) (left - duration);
                        }
                        Logger2.info(TAG, "Send keepAliveTask initdelay %d", delay);
                        // Resume ignores calls whose task is still scheduled, stopped for good or
                        // canceled.
                        entry.getValue().resumeKeepAlivePreConnect(delay);

                    }
                }
            }
        });
    }

    public void onBackground() {
        Logger2.info(TAG, "onBackground");
        this.foreground = false;
        NetworkHandlerProvider.getHandler().post("PreConnectionQuickCallManager#onBackground", new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, PreConnectQuickCall> entry:preConnectCalls.entrySet()) {
                    if (null != entry.getValue()) {
                        // Reason 2 clears the future but leaves keepAliveStopped unset, so
                        // onForeground can restart the task.
                        entry.getValue().stopKeepAlivePreConnect(2);
                    }
                }
            }
        });
    }


    /**
     * Bound from the JSON config by field name. initDelay is the first-run delay for new tasks,
     * and keepAliveDuration is both the period and the window used when resuming.
     */
    public static final class PreConnectionConfig {
        @SerializedName("initDelay")
        int initDelay = 0;

        @SerializedName("keepAliveDuration")
        int keepAliveDuration = 50 * 1000;


        @Override
        public String toString() {
            return "PreConnectionConfig{" + "initDelay=" + initDelay +
                    ", keepAliveDuration=" + keepAliveDuration +
                    '}';
        }

    }
}
