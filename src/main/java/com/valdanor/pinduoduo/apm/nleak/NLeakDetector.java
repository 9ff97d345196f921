/*
 * Singleton that starts native leak hooking and fans leak reports out to registered listeners.
 * init must run before startMonitor, which stops early unless the plugin callback is set and
 * enabled and the hook, xdl and so-loading steps succeed; only then does it configure HookManager
 * and pass start-up config to lifecycle callbacks. Three static callback lists are guarded by the
 * class lock. The first so or backtrace listener resumes the matching HookManager dump, and
 * removing the last one pauses it. The module state map uses the instance lock instead.
 */
package com.valdanor.pinduoduo.apm.nleak;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.nleak.callback.BacktraceCallback;
import com.valdanor.pinduoduo.apm.nleak.callback.HookConfig;
import com.valdanor.pinduoduo.apm.nleak.callback.LeakPluginCallback;
import com.valdanor.pinduoduo.apm.nleak.callback.LifecycleCallback;
import com.valdanor.pinduoduo.apm.nleak.callback.SoLeakCallback;
import com.valdanor.pinduoduo.apm.nleak.protocol.FrameLeakRecord;
import com.valdanor.pinduoduo.apm.nleak.protocol.SoLeakRecord;
import com.valdanor.pinduoduo.apm.xdl.XdlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NLeakDetector {
    public static final String TAG = "Papm.NLeakDetector";

    /**
     * volatile so that the double-checked locking in instance() never hands out a partly
     * constructed object.
     */
    private static volatile NLeakDetector sInstance = null;

    // 生命周期、so 泄漏和调用栈回溯的回调列表。
    private static ArrayList<LifecycleCallback> lifecycleCallbacks = new ArrayList<>();
    private static ArrayList<SoLeakCallback> soLeakCallbacks = new ArrayList<>();
    private static ArrayList<BacktraceCallback> backtraceCallbacks = new ArrayList<>();

    // 外界控制 native 开关等配置。
    private LeakPluginCallback leakPluginCallback;

    // so 模块状态，进入时为 false，退出时为 true。
    private HashMap<String, Boolean> moduleStateMap = new HashMap<>();

    // NLeakDetector 是否开启
    private volatile boolean started = false;

    private NLeakDetector() {

    }

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * racing threads from each creating one.
     */
    public static NLeakDetector instance() {
        if (null == sInstance) {
            synchronized (NLeakDetector.class) {
                if (null == sInstance) {
                    sInstance = new NLeakDetector();
                }
            }
        }
        return sInstance;
    }

    /**
     * Stores the plugin callback and hands the same object to HookManager as its listener; a later
     * call replaces the stored callback and sets the listener again.
     */
    public void init(LeakPluginCallback callback) {
        leakPluginCallback = callback;
        HookManager.getInstance().setListener(leakPluginCallback);
    }

    public LeakPluginCallback callback() {
        return leakPluginCallback;
    }

    /**
     * Each failed precondition logs and returns without setting started, so a later call can try
     * again. started is set only after hooking and the lifecycle notification have run.
     */
    public void startMonitor(Context context, HookConfig config) {
        synchronized (NLeakDetector.class) {
            if (started) {
                ApmLogger.warn(TAG, "monitor has started!");
                return;
            }

            if (leakPluginCallback == null || !leakPluginCallback.isEnabled()) {
                ApmLogger.info(TAG, "disable native leak detect! return!!");
                return;
            }

            if (ByteHook.a() != 0) {
                ApmLogger.warn(TAG, "byte hook init not success. return.");
                return;
            }

            if (!XdlHelper.init()) {
                ApmLogger.warn(TAG, "xdl init not success. return.");
                return;
            }

            if (!leakPluginCallback.loadSoLibs()) {
                ApmLogger.info(TAG, "so not load! return!!");
                return;
            }

            startHookAndReport(config);
            notifyPluginStart();

            started = true;
        }
    }

    /**
     * Public and unguarded: calling it directly skips the started flag and every check in
     * startMonitor. The config is set before the hook is started.
     */
    public void startHookAndReport(HookConfig config) {
        HookManager.getInstance().setConfig(config);
        HookManager.getInstance().startHook();
    }

    /**
     * Builds one map holding the trace count and size threshold as decimal strings, for example
     * "1" and "0" from the interface defaults. That same map goes to each non-null lifecycle
     * callback in registration order, so entries one callback adds are visible to the next.
     * Without a plugin callback the map starts empty.
     */
    public void notifyPluginStart() {
        synchronized (NLeakDetector.class) {
            HashMap<String, String> info = new HashMap<>();
            if (leakPluginCallback != null) {
                SafeCollections.put(info, "config_traceCount", Long.toString(leakPluginCallback.getTraceCount()));
                SafeCollections.put(info, "config_sizeThreshold", Long.toString(leakPluginCallback.getSizeThreshold()));
            }
            Iterator iterator = SafeCollections.iterator(lifecycleCallbacks);
            while (iterator.hasNext()) {
                LifecycleCallback item = (LifecycleCallback) iterator.next();
                if (item != null) {
                    item.appendConfig(info);
                }
            }
        }
    }

    /**
     * Null is ignored and there is no duplicate check, so a callback added twice receives the map
     * twice.
     */
    public void registerLifecycleCallback(LifecycleCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }
            lifecycleCallbacks.add(callback);
            ApmLogger.info(TAG, "registerSoCallback: " + callback.getName());
        }
    }

    public void unregisterLifecycleCallback(LifecycleCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }
            lifecycleCallbacks.remove(callback);
            ApmLogger.info(TAG, "unregisterLifecycleCallback: " + callback.getName());
        }
    }

    /**
     * A listener with a null or empty name is rejected. Only the step from zero to one entry
     * resumes the so dump. Duplicates are kept as separate entries and get every event twice.
     */
    public void registerSoCallback(SoLeakCallback monitor) {
        synchronized (NLeakDetector.class) {
            if (monitor == null) {
                return;
            }

            if (TextUtils.isEmpty(monitor.getName())) {
                ApmLogger.info(TAG, "ISoReportCallback name() return null or empty String, return!");
                return;
            }

            soLeakCallbacks.add(monitor);
            ApmLogger.info(TAG, "registerSoCallback: " + monitor.getName());

            if (SafeCollections.size(soLeakCallbacks) == 1) {
                HookManager.getInstance().resumeSoDump();
            }
        }
    }

    /**
     * remove drops one matching entry. Once the list is empty the so dump is paused, which also
     * happens if the listener was never registered and the list was already empty.
     */
    public void unregisterSoCallback(SoLeakCallback monitor) {
        synchronized (NLeakDetector.class) {
            if (monitor == null) {
                return;
            }
            soLeakCallbacks.remove(monitor);
            ApmLogger.info(TAG, "unregisterSoCallback: " + monitor.getName());

            if (soLeakCallbacks.isEmpty()) {
                HookManager.getInstance().pauseSoDump();
            }
        }
    }

    /**
     * Besides the name check, a non-null plugin whitelist must contain the exact name: with
     * whitelist {"x","y"} a listener named "z" is refused, and an empty array refuses all. The
     * default null whitelist accepts any name. The first accepted listener resumes backtracing.
     */
    public void registerBacktraceCallback(BacktraceCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            if (TextUtils.isEmpty(callback.getName())) {
                ApmLogger.info(TAG, "IBacktraceReportCallback return null or empty String, return!");
                return;
            }

            if (leakPluginCallback != null && leakPluginCallback.getWhitelist() != null) {
                String[] whitelist = leakPluginCallback.getWhitelist();
                boolean ok = false;
                for (String item : whitelist) {
                    if (SafeCollections.equals(item, (Object) callback.getName())) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    ApmLogger.info(TAG, "backtrace callback not in whitelist! return!");
                    return;
                }
            }


            backtraceCallbacks.add(callback);
            ApmLogger.info(TAG, "registerBacktraceCallback: " + callback.getName());

            if (SafeCollections.size(backtraceCallbacks) == 1) {
                HookManager.getInstance().resumeBackTrace();
            }
        }
    }

    /**
     * Mirrors unregisterSoCallback: backtracing is paused whenever the list is empty after
     * removal.
     */
    public void unregisterBacktraceCallback(BacktraceCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }
            backtraceCallbacks.remove(callback);
            ApmLogger.info(TAG, "unregisterBacktraceCallback: " + callback.getName());

            if (backtraceCallbacks.isEmpty()) {
                HookManager.getInstance().pauseBackTrace();
            }
        }
    }

    /**
     * The report methods hold the class lock while iterating, so register and unregister calls
     * from other threads wait until the event has been delivered. Null entries are skipped.
     */
    private static void onSoReportBegin() {
        synchronized (NLeakDetector.class) {
            Iterator iterator = SafeCollections.iterator(soLeakCallbacks);
            while (iterator.hasNext()) {
                SoLeakCallback item = (SoLeakCallback) iterator.next();
                if (item != null) {
                    item.onReportBegin();
                }
            }
        }
    }

    /**
     * Every registered so listener gets the same record object, in list order.
     */
    private static void onSoReport(SoLeakRecord message) {
        synchronized (NLeakDetector.class) {
            Iterator iterator = SafeCollections.iterator(soLeakCallbacks);
            while (iterator.hasNext()) {
                SoLeakCallback item = (SoLeakCallback) iterator.next();
                if (item != null) {
                    item.onReportRecord(message);
                }
            }
        }
    }

    private static void onSoReportEnd() {
        synchronized (NLeakDetector.class) {
            Iterator iterator = SafeCollections.iterator(soLeakCallbacks);
            while (iterator.hasNext()) {
                SoLeakCallback item = (SoLeakCallback) iterator.next();
                if (item != null) {
                    item.onReportEnd();
                }
            }
        }
    }

    /**
     * The backtrace events follow the same pattern over backtraceCallbacks.
     */
    private static void onBacktraceReportBegin() {
        synchronized (NLeakDetector.class) {
            Iterator iterator = SafeCollections.iterator(backtraceCallbacks);
            while (iterator.hasNext()) {
                BacktraceCallback item = (BacktraceCallback) iterator.next();
                if (item != null) {
                    item.onReportBegin();
                }
            }
        }
    }

    private static void onBacktraceReport(FrameLeakRecord message) {
        synchronized (NLeakDetector.class) {
            Iterator iterator = SafeCollections.iterator(backtraceCallbacks);
            while (iterator.hasNext()) {
                BacktraceCallback item = (BacktraceCallback) iterator.next();
                if (item != null) {
                    item.onReportRecord(message);
                }
            }
        }
    }

    private static void onBacktraceReportEnd() {
        synchronized (NLeakDetector.class) {
            Iterator iterator = SafeCollections.iterator(backtraceCallbacks);
            while (iterator.hasNext()) {
                BacktraceCallback item = (BacktraceCallback) iterator.next();
                if (item != null) {
                    item.onReportEnd();
                }
            }
        }
    }

    private static LeakPluginCallback leakPluginCallback() {
        return NLeakDetector.instance().leakPluginCallback;
    }

    /**
     * These three methods lock on the instance, not the class lock used for the callback lists, so
     * they do not contend with report delivery.
     */
    public synchronized void notifyNLeakSoEnter(String module) {
        // Each call overwrites the previous state, so only the latest enter or exit per module is
        // kept.
        SafeCollections.put(moduleStateMap, module, false);
    }

    public synchronized void notifyNLeakSoExit(String module) {
        SafeCollections.put(moduleStateMap, module, true);
    }

    /**
     * Returns a copy, so callers can read it without holding the lock while enter and exit keep
     * changing the original.
     */
    public synchronized HashMap<String, Boolean> snapshotModuleStateMap() {
        return new HashMap<>(moduleStateMap);
    }
}
