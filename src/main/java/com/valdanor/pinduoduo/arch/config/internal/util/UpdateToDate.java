/*
 * Tracks an 'updated' flag per config type in each process and keeps it in step across the app's
 * processes through a package-scoped broadcast. getInstance returns one instance per config type,
 * setUpdated flips the flag and broadcasts the new value, and registerBroadcast installs a
 * receiver that applies values sent from other processes. The receiver writes the flag directly
 * instead of calling setUpdated, so an incoming change is not broadcast again.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.util.BroadcastUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateToDate {
    private static final String TAG = "PinRC.UpdateToDate";
    private static final String ACTION_SUFFIX = ".remote_config_updated";
    private static final String UPDATE_STATUS_KEY = "updateStatus";
    private static final String CONFIG_TYPE_KEY = "config_type";
    private final AtomicBoolean updated;
    private String configType;
    public static final String AB_TYPE = "ab";
    public static final String EXP_TYPE = "exp";
    public static final String CONFIG_TYPE = "config";

    public @interface Type {
    }

    /**
     * Holds one instance per config type, shared by local callers and the broadcast receiver.
     */
    private static final Map<String, UpdateToDate> instances = new ConcurrentHashMap<>();

    public static UpdateToDate getInstance(final String configType) {
        UpdateToDate instance = SafeCollections.get(instances, configType);
        if (instance != null) {
            return instance;
        }
        // Locks on the interned type string so that creation for different types does not contend,
        // while two threads asking for the same type create it once. configType must be non-null
        // here.
        synchronized (configType.intern()) {
            instance = SafeCollections.get(instances, configType);
            if (instance == null) {
                instance = new UpdateToDate(configType);
                SafeCollections.put(instances, configType, instance);
            }
        }
        return instance;
    }

    public UpdateToDate(String configType) {
        updated = new AtomicBoolean(false);
        this.configType = configType;
    }

    public static void registerBroadcast() {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#BroadcastInUpdateToDate", new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(PddActivityThread.currentPackageName() + ACTION_SUFFIX);
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#receiveUpdatedBroadcase", new Runnable() {
                            @Override
                            public void run() {
                                String processName = intent.getStringExtra("send_broadcast_process_name");
                                // Ignores broadcasts sent by this same process, whose flag was
                                // already set by setUpdated.
                                if (TextUtils.equals(processName, PddActivityThread.currentProcessName())) {
                                    Logger2.warn(TAG, "registerBroadcast processName equal");
                                    return;
                                }
                                boolean update = intent.getBooleanExtra(UPDATE_STATUS_KEY, false);
                                String type = intent.getStringExtra(CONFIG_TYPE_KEY);
                                Logger2.info(TAG, "process is " + processName + ", type is " + type + ", update: " + update);
                                if (type == null)
                                    return;
                                // getInstance creates the type's instance if this process has none
                                // yet. The flag is written only if it differs, and not
                                // rebroadcast, which would otherwise bounce the change between
                                // processes.
                                getInstance(type).getUpdated().compareAndSet(!update, update);
                            }
                        });
                    }
                };
                BroadcastUtils.registerBroadcast(receiver, filter);
            }
        });
    }

    private void broadcastUpdate() {
        String actionName = PddActivityThread.currentPackageName() + ACTION_SUFFIX;
        Intent intent = new Intent();
        intent.putExtra("send_broadcast_process_name", PddActivityThread.currentProcessName());
        intent.putExtra(UPDATE_STATUS_KEY, updated.get());
        intent.putExtra(CONFIG_TYPE_KEY, configType);
        // Limiting the intent to this app's package keeps it among the app's own processes. The
        // flag is read again here, so the broadcast carries its current value.
        intent.setAction(actionName).setPackage(PddActivityThread.currentPackageName());
        BroadcastUtils.sendBroadcast(intent);
    }

    public boolean isUpdated() {
        synchronized (updated) {
            return updated.get();
        }
    }

    public void setUpdated(boolean newStatus) {
        synchronized (updated) {
            // Broadcasts only on an actual change: setUpdated(true) while the flag is false flips
            // it and broadcasts, and a second setUpdated(true) does nothing. Holding the monitor
            // makes isUpdated wait until the broadcast has been sent.
            if (updated.compareAndSet(!newStatus, newStatus)) {
                Logger2.info(TAG, "updateStatus: %s, type: %s", newStatus, configType);
                broadcastUpdate();
            }
        }
    }

    private AtomicBoolean getUpdated() {
        return updated;
    }
}
