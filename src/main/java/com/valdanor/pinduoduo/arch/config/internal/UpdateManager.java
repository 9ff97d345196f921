/*
 * Detects changes in device and account properties and reports them either to a
 * PropertyChangeHandler or to the MainTrigger. scheduleInit runs checkLocalProperties after 2000
 * ms. That check compares each stored value in MyMMKV (or, for the Monica version, the version
 * from RemoteConfig) with its current value and reports at most one change. It then registers
 * runtime listeners for the Monica version config key, city changes and long-link pushes.
 * refreshLocalProperties writes current values back so the next launch compares against them. The
 * Monica and push paths cast engine to MainTrigger, so they need a MainTrigger engine.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.RcProvider;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.net_interface.hera.ClientInfoManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.Serializable;
import java.util.List;

import xmg.mobilebase.core.app.runtime.AppRuntime;

/**
 * 监测本地属性（版本、UID、城市等）的变化，在变化时触发更新。
 */
public class UpdateManager {

    private static final String logTag = "PinRC.UpdateManager";
    /**
     * 是否需要触发更新要靠比较启动时的 {@link LocalProperty} 与本地存储的值进行判断。
     */
    private static final LocalProperty[] localProperties = new LocalProperty[]{
            // 这些都是需要在app启动时，和本地存储的值比较的属性
            LocalProperty.APP_VERSION,
            LocalProperty.ROM_VERSION,
            LocalProperty.MONICA_VERSION,
            LocalProperty.UID,
            LocalProperty.CITY,
            LocalProperty.CHANNEL,
            LocalProperty.PDD_ID
    };

    private final ConfigEngine engine;


    /**
     * 处理 {@link #checkLocalProperties()}（启动时检测），
     * 和 {@link #registerListeners()}（运行中的属性变化检测）
     * 导致的 {@link LocalProperty} 变化。
     */
    private final PropertyChangeHandler changeHandler;


    public UpdateManager(ConfigEngine engine, PropertyChangeHandler handler) {
        this.engine = engine;
        this.changeHandler = handler;
    }

    /**
     * 调度初始化任务
     */
    public void scheduleInit() {

        // Runs on the BS pool 2000 ms later rather than on the caller's thread; the listeners are
        // registered only after that check.
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#initExpAsync", this::checkLocalProperties, 2000);

    }

    /**
     * 逐个比较APP的属性和本地保存的值，遇到第一个变化的属性即触发更新，之后注册变化监听。
     */
    private void checkLocalProperties() {

        Logger.d(logTag, "checkInitLocalProperty");

        for (LocalProperty property : localProperties) {
            // The Monica version is compared as a number, not as a string. A true result means
            // onConfigUpdate has already run, so the loop stops.
            if (property == LocalProperty.MONICA_VERSION) {
                if (checkMonicaVersionUpdate()) {
                    break;
                }
            } else {
                String localVal = getStoredValue(property);
                String curVal = fetchCurrentValue(property);
                // 空字串视为null
                localVal = TextUtils.isEmpty(localVal) ? null : localVal;
                curVal = TextUtils.isEmpty(curVal) ? null : curVal;

                // Objects.equals accepts nulls. A property missing in storage and empty now counts
                // as unchanged, while stored null against current "x" counts as changed.
                if (!Objects.equals(localVal, curVal)) {
                    Logger.d(logTag, "checkInitLocalProperty. property %s changes from %s to %s",
                            property.val, localVal, curVal);
                    // "coldLaunch" marks a change found at startup. The break keeps any later
                    // property from firing a second update.
                    changeHandler.onPropertyChanged(property, curVal, "coldLaunch");
                    break;
                }
            }
        }

        // Registered whether or not a change was found, so runtime changes are still observed.
        registerListeners();
    }

    /**
     * AB实验更新后，用最新值更新所有本地属性
     */
    public void refreshLocalProperties() {
        Logger.d(logTag, "onAbExpUpdated, updateAllLocalProperty with latest value");
        // MONICA_VERSION is skipped because its value lives in RemoteConfig and storeProperty
        // ignores it anyway.
        for (LocalProperty property : localProperties) {
            if (property != LocalProperty.MONICA_VERSION) {
                String curVal = fetchCurrentValue(property);
                storeProperty(property, curVal);
            }
        }
        PureAbRefreshTask.refreshAbFlags();
    }

    private String fetchCurrentValue(LocalProperty property) {
        switch (property) {
            case UID:
                return RemoteConfig.getRcProvider().provideUid();
            case CHANNEL:
                return RemoteConfig.getRcProvider().getChannel();
            case APP_VERSION:
                return AppBuildConfig.getVersionName();
            case ROM_VERSION:
                return Build.VERSION.RELEASE;
            case CITY:
                // An empty city comes back as "", while other properties may return null; the
                // comparisons treat both as null.
                String city = ClientInfoManager.getInstance().getInfo("city");
                if (TextUtils.isEmpty(city)) {
                    city = "";
                }
                return city;
            case PDD_ID:
                return AppRuntime.getInfo().getDeviceId();
        }
        // Reached only for MONICA_VERSION, the one constant without a case.
        return null;
    }

    private boolean checkMonicaVersionUpdate() {
        long localVal = RemoteConfig.instance().getMonicaCurVersion();
        // The config value is parsed as a decimal long with "0" as the fallback. For example,
        // local 12 with config "15" triggers an update carrying 15, while "12" or "9" does not, so
        // only a larger version acts.
        long newVal = RemoteConfigUtil.parseDecimalLong(RemoteConfig.instance().get("ab_center.cur_version", "0"));
        if (newVal > localVal) {
            Logger.d(logTag, "Monica version updates from config from %d to %s", localVal, newVal);
            ((MainTrigger) engine).onConfigUpdate(null, newVal, "byConfig");
            return true;
        }
        return false;
    }

    /**
     * 监听配置中的 monica 版本、城市变化和长链推送。
     */
    private void registerListeners() {
        // The listener checks the key again, then reuses checkMonicaVersionUpdate, so runtime and
        // startup apply the same greater-than rule.
        RemoteConfig.instance().registerListener("ab_center.cur_version", false, new ContentListener() {
            @Override
            public void onContentChanged(String k, String cur, String pre) {
                if (Objects.equals("ab_center.cur_version", k)) {
                    checkMonicaVersionUpdate();
                }
            }
        });

        // Any ClientInfoManager change re-reads the city; onCityChanged returns early when the
        // city is unchanged, so changes to other fields are dropped.
        ClientInfoManager.getInstance().registerChangeListener(new ClientInfoManager.ClientInfoListener() {
            @Override
            public void onChange() {
                String curVal = ClientInfoManager.getInstance().getInfo("city");
                onCityChanged(curVal);
            }
        });

        RemoteConfig.getRcProvider().registerLongLinkMsgListener(new RcProvider.OnLongLinkMsgListener() {
            @Override
            public boolean handleMessage(String payload) {
                // Returns true for every payload, including one that fails to parse.
                handlePushPayload(payload);
                return true;
            }
        });
    }

    private String getStoredValue(LocalProperty property) {
        if (property == LocalProperty.MONICA_VERSION) {
            return String.valueOf(RemoteConfig.instance().getMonicaCurVersion());
        }
        // Each key is the fixed prefix plus the property's val; for example, CITY is read under
        // the prefix followed by "city".
        return Initializer.getMyMMKV().get("KEY_LOCAL_PROPERTY_PREFIX_MONICA" + property.val, null);
    }

    private void storeProperty(LocalProperty property, String newValue) {
        if (property == LocalProperty.MONICA_VERSION) {
            return;
        }
        // Skips the write when the stored value already equals the new one, so repeated refreshes
        // leave unchanged entries alone.
        if (Objects.equals(getStoredValue(property), newValue)) {
            return;
        }

        // null is stored as ""; on read both count as null, so the next comparison treats them
        // alike.
        if (TextUtils.isEmpty(newValue)) {
            newValue = "";
        }
        Logger.d(logTag, "update property %s with newValue: %s", property.val, newValue);
        Initializer.getMyMMKV().put("KEY_LOCAL_PROPERTY_PREFIX_MONICA" + property.val, newValue);
    }

    private void onCityChanged(String newVal) {
        // Empty values are treated as null before comparing, like the startup check.
        String localVal = getStoredValue(LocalProperty.CITY);
        if (Objects.equals(TextUtils.isEmpty(localVal) ? null : localVal,
                TextUtils.isEmpty(newVal) ? null : newVal)) {
            Logger.w(logTag, "city has been updated");
            return;
        }

        Logger.d(logTag, "onCityChanges, newVal: %s", newVal);
        // "dynamicProperty" separates runtime changes from the startup path. Within this class the
        // stored city is written only by refreshLocalProperties, so until that runs, a repeat
        // notification with the same new city fires again.
        changeHandler.onPropertyChanged(LocalProperty.CITY, newVal, "dynamicProperty");
    }


    /****************************************************************************
     * -
     * -                         MonicaUpdate的Push推送相关的功能
     * -
     ****************************************************************************/

    private void handlePushPayload(String payload) {
        // When parsing succeeds, force_update_keys is passed with a null version. Gson leaves the
        // list null if the field is absent. The config path does the reverse, passing null keys
        // and a version.
        MonicaPushPayload pushPayload = GsonUtil.fromJson(payload, MonicaPushPayload.class);
        if (pushPayload != null) {
            Logger.d(logTag, "onReceivePushCommand of MonicaUpdate. MonicaPushPayload.: %s", payload);
            ((MainTrigger) engine).onConfigUpdate(pushPayload.forceUpdateKeys, null, "byPush");
        } else {
            Logger.e(logTag, "onReceivePushCommand empty MonicaPushPayload. origin payload: %s", payload);
        }
    }

    private static class MonicaPushPayload implements Serializable {
        @SerializedName("force_update_keys")
        List<String> forceUpdateKeys;
    }


    /****************************************************************************
     * -
     * -                         一些定义
     * -
     ****************************************************************************/
    public enum LocalProperty {
        APP_VERSION("app_version"),
        ROM_VERSION("rom_version"),
        UID("uid"),
        CITY("city"),
        CHANNEL("channel"),
        MONICA_VERSION("monica_version"),
        PDD_ID("pdd_id");

        public final String val;

        LocalProperty(String val) {
            this.val = val;
        }
    }

    /**
     * 当 {@link LocalProperty} 发生改变时，将对其进行处理。
     */
    public abstract static class PropertyChangeHandler {
        /**
         * 当 {@link LocalProperty} 发生改变时，将对其进行回调。
         */
        public abstract void onPropertyChanged(LocalProperty property, String newVal, String sceneCode);
    }
}
