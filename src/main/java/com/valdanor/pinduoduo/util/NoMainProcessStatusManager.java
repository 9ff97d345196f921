/*
 * Tracks whether the app is in the foreground and whether an activity has started, from outside
 * the main process. It relays each change to a static AppStateListener and to weakly held
 * ForegroundStatusListener objects. Creating the singleton asks ForegroundUtils for the first
 * state. Its answer arrives in onForegroundResult, which stores the flag, subscribes to four
 * app-state messages, connects to the main process if it is running, answers queued callbacks and
 * sets initialized. After that, onReceive turns messages into state changes. onServiceDisconnected
 * marks the app backgrounded and exited and sets connectionPending, so the next front message
 * reconnects.
 */
package com.valdanor.pinduoduo.util;

import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.k_2;
import cc.suitalk.ipcinvoker.event.a_2;
import cc.suitalk.ipcinvoker.event.c;
import cc.suitalk.ipcinvoker.event.d;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.lifecycle.AppStateListener;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.status.ForegroundStatusCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoMainProcessStatusManager implements ServiceConnection, d, MessageReceiver,
        ForegroundUtils.ForegroundCallback {

    private static volatile NoMainProcessStatusManager instance;

    /**
     * Static, so it is shared across instances and can be set before the singleton exists. In
     * every state change it is notified before the listener list.
     */
    private static AppStateListener statusCallback;

    /**
     * Set true only at the end of onForegroundResult, after the queued callbacks have been
     * answered. Volatile, so other threads see the change.
     */
    private static volatile boolean initialized = false;

    /**
     * Callbacks waiting for the first foreground result. Each is answered once with the resolved
     * flag, and then the list is cleared.
     */
    private static final List<ForegroundStatusCallback> pendingCallbacks = new ArrayList<>();

    /**
     * Forced to false when the main process is not running at initialization, and cleared by
     * onAppBackground on disconnect.
     */
    private boolean foreground;

    /**
     * Set by the first-activity-start message, and cleared by the last-activity-exit message or a
     * disconnect.
     */
    private boolean started;

    /**
     * True while a connection to the main process still has to be made. It is set at
     * initialization when that process is not running and after every disconnect. The next
     * app_go_to_front_4750 message retries once the process is running.
     */
    private boolean connectionPending;

    /**
     * Holds the value returned by k_2.a. It keeps registerServiceConnection from registering again
     * until a disconnect resets it.
     */
    private boolean ipcRegistered;

    /**
     * Weak references let a listener be collected without unregistering. Null entries and cleared
     * referents are skipped during notification.
     */
    private final List<WeakReference<ForegroundStatusListener>> listeners = new CopyOnWriteArrayList<>();


    @Override
    public void onCallback(Object event) {
        // Casts the event to a Bundle, so any other event type throws ClassCastException. The
        // handler only logs.
        handleServiceCallback((Bundle) event);
    }

    private NoMainProcessStatusManager() {
        Logger.info("AppNoMainProcessStatusManager", "init non-main process foreground status");
        // Uses sync mode. When the main process is down and this runs on the main thread,
        // onForegroundResult runs before this constructor returns, while getInstance has not yet
        // assigned instance.
        ForegroundUtils.requestForegroundState(this);
    }

    public static void setStatusCallback(AppStateListener statusCallback) {
        NoMainProcessStatusManager.statusCallback = statusCallback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.info("AppNoMainProcessStatusManager", "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Connection to the main process is gone: treat the app as backgrounded and exited
        if (foreground) {
            onAppBackground();
            sendGoToBackMessage();
        }
        if (started) {
            onLastActivityExit();
            sendActivityExitMessage();
        }

        Logger.info("AppNoMainProcessStatusManager", "onServiceDisconnected");
        // Clearing ipcRegistered lets registerServiceConnection register again. connectionPending
        // makes the next front message attempt it.
        ipcRegistered = false;
        connectionPending = true;
    }

    private void sendGoToBackMessage() {
        // Sent only when the ab_base_utils_status_600 flow-control flag is on; it defaults to
        // false. The from_app_no_main_process_status payload lets onReceive in this manager, which
        // subscribes to the same name, drop its own message.
        if (!AbTestManager.getAbTest().isFlowControl("ab_base_utils_status_600", false)) {
            return;
        }
        Message2 message = new Message2();
        message.name = "app_go_to_back_4750";
        message.put("from_app_no_main_process_status", true);
        MessageCenter.getInstance().send(message);
    }

    private void sendActivityExitMessage() {
        // Gated the same way by the ab_base_utils_status_exit_640 flag, with the same self-marker
        // in the payload.
        if (!AbTestManager.getAbTest().isFlowControl("ab_base_utils_status_exit_640", false)) {
            return;
        }
        Message2 message = new Message2();
        message.name = "app_last_activity_exit_4750";
        message.put("from_app_no_main_process_status", true);
        MessageCenter.getInstance().send(message);
    }

    @Override
    public void onBindingDied(ComponentName name) {
        Logger.info("AppNoMainProcessStatusManager", "onBindingDied");
    }

    @Override
    public void onNullBinding(ComponentName name) {
        Logger.info("AppNoMainProcessStatusManager", "onNullBinding");
    }

    @Override
    public void onReceive(Message2 message2) {
        Logger.info("AppNoMainProcessStatusManager", "onReceive %s:::%b", message2.name, connectionPending);
        String messageName = message2.name;

        if (TextUtils.isEmpty(messageName)) {
            return;
        }

        switch (messageName) {
            case "app_go_to_front_4750": {
                // Reconnects only if a connection is pending and the main process is now running;
                // otherwise connectionPending stays true for the next front message.
                // onAppForeground runs in both cases.
                if (connectionPending) {
                    if (checkProcessForeground()) {
                        registerServiceConnection();
                        connectionPending = false;
                    }
                }

                onAppForeground();
                break;
            }

            case "app_go_to_back_4750": {
                // Ignore messages this manager sent itself
                if (message2.payload.optBoolean("from_app_no_main_process_status", false)) {
                    Logger.info("AppNoMainProcessStatusManager", "kill back");
                    return;
                }

                onAppBackground();
                break;
            }

            case "app_last_activity_exit_4750": {
                if (message2.payload.optBoolean("from_app_no_main_process_status", false)) {
                    Logger.info("AppNoMainProcessStatusManager", "kill exit");
                    return;
                }

                onLastActivityExit();
                break;
            }

            // Unlike the back and exit messages, this one has no self-sent check.
            case "app_first_activity_start_4750": {
                onFirstActivityStart();
                break;
            }

            default:
                break;
        }
    }

    private void onFirstActivityStart() {
        // The flag is updated before any notification, so a callback that reads state sees the new
        // value.
        started = true;
        if (statusCallback != null) {
            statusCallback.onAppStart();
        }
        if (listeners.isEmpty()) {
            return;
        }
        Iterator<WeakReference<ForegroundStatusListener>> iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            WeakReference<ForegroundStatusListener> ref = iterator.next();
            if (ref == null) {
                continue;
            }
            ForegroundStatusListener listener = ref.get();
            if (listener == null) {
                continue;
            }
            listener.onStart();
        }
    }

    private void onLastActivityExit() {
        started = false;
        if (statusCallback != null) {
            statusCallback.onAppExit();
        }
        if (listeners.isEmpty()) {
            return;
        }
        Iterator<WeakReference<ForegroundStatusListener>> iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            WeakReference<ForegroundStatusListener> ref = iterator.next();
            if (ref == null) {
                continue;
            }
            ForegroundStatusListener listener = ref.get();
            if (listener == null) {
                continue;
            }
            listener.onExit();
        }
    }

    private void onAppForeground() {
        // The flag is set before notifying, so a listener that calls isForeground sees true.
        this.foreground = true;
        if (statusCallback != null) {
            statusCallback.onAppFront();
        }
        if (listeners.isEmpty()) {
            return;
        }
        // The iterator walks the copy-on-write list's snapshot, so listeners added or removed
        // during notification do not disturb this pass.
        Iterator<WeakReference<ForegroundStatusListener>> iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            WeakReference<ForegroundStatusListener> ref = iterator.next();
            if (ref == null) {
                continue;
            }
            ForegroundStatusListener listener = ref.get();
            if (listener == null) {
                continue;
            }
            listener.onForeground();
        }
    }

    private void onAppBackground() {
        this.foreground = false;
        if (statusCallback != null) {
            statusCallback.onAppBackground();
        }
        if (listeners.isEmpty()) {
            return;
        }
        Iterator<WeakReference<ForegroundStatusListener>> iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            WeakReference<ForegroundStatusListener> ref = iterator.next();
            if (ref == null) {
                continue;
            }
            ForegroundStatusListener listener = ref.get();
            if (listener == null) {
                continue;
            }
            listener.onBackground();
        }
    }

    private void registerMessageListener() {
        // Subscribes to the same four names that onReceive switches on. A name added here also
        // needs a case there.
        MessageCenter.getInstance().register(this, Arrays.asList(
                "app_go_to_front_4750",
                "app_go_to_back_4750",
                "app_last_activity_exit_4750",
                "app_first_activity_start_4750"
        ));
    }

    /**
     * Registers at most once until a disconnect clears ipcRegistered. The BundleEventListener
     * registration below runs on each call that passes this check, whatever k_2.a returned.
     */
    private void registerServiceConnection() {
        if (ipcRegistered) {
            return;
        }
        ipcRegistered = k_2.a(AppBuildConfig.processName, this);
        new c<>(AppBuildConfig.processName, BundleEventListener.class).a(this);
        Logger.info("AppNoMainProcessStatusManager", "registerServiceConnection %b", ipcRegistered);
    }


    /**
     * The first call runs the constructor, which starts the foreground query. Callers should check
     * isInitialized before relying on isForeground.
     */
    public static NoMainProcessStatusManager getInstance() {
        if (instance == null) {
            synchronized (NoMainProcessStatusManager.class) {
                if (instance == null) {
                    instance = new NoMainProcessStatusManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onForegroundResult(boolean isForeground) {
        this.foreground = isForeground;
        registerMessageListener();

        if (checkProcessForeground()) {
            registerServiceConnection();
        } else {
            connectionPending = true;
            this.foreground = false;
        }

        Logger.info("AppNoMainProcessStatusManager", "isAppOnForeground  init status %b", this.foreground);

        if (!pendingCallbacks.isEmpty()) {
            // Iterates a copy, then clears the original list, so each queued callback is answered
            // once.
            final List<ForegroundStatusCallback> list = new ArrayList<>(pendingCallbacks);
            Iterator<ForegroundStatusCallback> iterator = SafeCollections.iterator(list);
            while (iterator.hasNext()) {
                ForegroundStatusCallback callback = iterator.next();
                if (callback == null) {
                    continue;
                }
                callback.onForegroundStatus(this.foreground);
            }
            pendingCallbacks.clear();
        }
        initialized = true;
    }

    private boolean checkProcessForeground() {
        // True only when the process named AppBuildConfig.processName is running; it says nothing
        // about whether the app is in the foreground.
        return ProcessUtil.isProcessRunning(PddActivityThread.getApplication(), AppBuildConfig.processName);
    }


    public void handleServiceCallback(Bundle bundle) {
        Logger.info("AppNoMainProcessStatusManager", "onCallback service");
    }

    /**
     * Last known state. It is false until onForegroundResult has run.
     */
    public boolean isForeground() {
        return foreground;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * An empty subclass whose class object is handed to the registration in
     * registerServiceConnection.
     */
    private final class BundleEventListener extends a_2<Bundle> {

    }

    /**
     * Only onForeground and onBackground must be implemented; onStart and onExit default to doing
     * nothing.
     */
    public interface ForegroundStatusListener {
        default void onStart() {

        }

        void onForeground();

        void onBackground();

        default void onExit() {

        }
    }

}
