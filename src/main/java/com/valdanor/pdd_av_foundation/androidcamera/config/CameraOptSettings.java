/*
 * Keeps the camera's tunable options as string-keyed int and string maps, seeded with defaults,
 * and refreshes them when a new scene or level arrives. A refresh needs a non-empty scene and a
 * level of 1 or 2. It first applies matching local rules from the OptRuleRegistry, then remote
 * experiment values from the RemoteOptTable; both come from CameraDynamicConfigManager, so remote
 * values overwrite rule values for the same key. Each public read and write runs under one
 * ReentrantLock.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class CameraOptSettings {
    private HashMap<String, Integer> intOptions;
    private HashMap<String, String> stringOptions;
    private String scene;
    private int level;
    /**
     * Guards both maps, scene and level; applyConfig expects to be called while this lock is held.
     */
    private ReentrantLock lock;

    public CameraOptSettings() {
        intOptions = new HashMap<>();
        stringOptions = new HashMap<>();
        lock = new ReentrantLock();

        lock.lock();
        initDefaults();
        lock.unlock();
    }

    /**
     * Defaults are written once, under the constructor's lock; a refresh can later overwrite them
     * but nothing restores them.
     */
    private void initDefaults() {
        // initialize
        SafeCollections.put(intOptions, "opt_frame_adapter_version", 1);
        SafeCollections.put(intOptions, "opt_preload", 0);
        SafeCollections.put(intOptions, "opt_safe_open", 1);
        SafeCollections.put(intOptions, "opt_camera2_error_retry", 1);
        SafeCollections.put(intOptions, "opt_img_quality_detect", 0);

        SafeCollections.put(intOptions, "opt_open_psnr", 0);
        SafeCollections.put(intOptions, "opt_open_hevc", 0);
        SafeCollections.put(intOptions, "opt_open_1080", 0);
        SafeCollections.put(intOptions, "opt_use_new_record", 0);
    }

    public int getInt(String key, int defaultValue) {
        lock.lock();
        // A key absent from the map yields defaultValue, e.g. getInt("missing", 7) gives 7, while
        // "opt_safe_open" gives 1 unless a refresh changed it.
        int value = intOptions.containsKey(key) ? NullUnboxGuard.unboxInteger(SafeCollections.get(intOptions, key)) : defaultValue;
        lock.unlock();
        return value;
    }

    public void setScene(String scene) {
        lock.lock();
        // An empty scene is stored but triggers no refresh, so the options keep their last applied
        // values.
        if (TextUtils.isEmpty(scene)) {
            this.scene = scene;
            lock.unlock();
            return;
        }

        if (SafeCollections.equals(scene, (Object) this.scene)) {
            lock.unlock();
            return;
        }

        this.scene = scene;
        applyConfig();
        lock.unlock();
    }

    public void setLevel(int level) {
        lock.lock();
        if (!isValidLevel(level)) {
            this.level = level;
            lock.unlock();
            return;
        }

        if (this.level == level) {
            lock.unlock();
            return;
        }

        this.level = level;
        applyConfig();
        lock.unlock();
    }

    private boolean isValidLevel(int level) {
        return level == 1 || level == 2;
    }

    private void applyConfig() {
        // Scene and level can arrive in either order: setScene("live") while level is still 0
        // stops here, and a later setLevel(2) passes both checks and refreshes.
        if (TextUtils.isEmpty(scene) || !isValidLevel(level)) {
            return;
        }

        RemoteOptTable.DeviceProfile deviceProfile = new RemoteOptTable.DeviceProfile(scene, level);
        OptRuleRegistry optConfig = CameraDynamicConfigManager.getInstance().getOptConfig();
        if (optConfig != null) {
            optConfig.applyRules(deviceProfile, intOptions, stringOptions);
        }
        RemoteOptTable expConfig = CameraDynamicConfigManager.getInstance().getExpConfig();
        if (expConfig != null) {
            expConfig.applyRemoteConfig(deviceProfile, intOptions, stringOptions);
        }
    }
}
