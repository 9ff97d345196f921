/*
 * Listens for wired-headset plug and Bluetooth adapter and headset broadcasts, and reports headset
 * connection changes to a DeviceEventListener. onReceive never handles an event inline. It posts
 * the work to the supplied handler with a 1.2 s delay, tagged by the action string, and each
 * delayed task checks released_ first so nothing reaches the listener after release. The Bluetooth
 * paths share blueToothHeadsetConnected_, which init seeds from the current profile state. They
 * notify only when that cached value flips, so repeated connect or disconnect broadcasts produce a
 * single callback. init must run before any broadcast arrives, because onReceive posts to the
 * handler that init stores.
 */
package com.dratalix.audio.audioenginesdk.devicemgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.threadpool.PddHandler;

public class AudioDeviceEventReceiver extends BroadcastReceiver {
    private static final String TAG = "audio_engine_DeviceMgr";
    /**
     * Every handled broadcast is deferred by this many milliseconds before its process method
     * runs.
     */
    private static final int EVENT_DELAY_PROCESS_MS = 1200;
    private DeviceEventListener listener_;
    /**
     * Cached headset state that the three Bluetooth handlers compare against before notifying. It
     * stays false when no adapter exists.
     */
    private boolean blueToothHeadsetConnected_;
    private PddHandler pddHandler_;
    /**
     * Volatile because release writes it while tasks run by the handler read it, possibly on
     * another thread.
     */
    private volatile boolean released_;

    public AudioDeviceEventReceiver(DeviceEventListener listener) {
        listener_ = listener;
        blueToothHeadsetConnected_ = false;
    }

    /**
     * Registers the Bluetooth actions only when a default adapter exists, while the wired plug
     * action is always registered. Always returns 0.
     */
    public int init(Context context, PddHandler handler) {
        pddHandler_ = handler;
        released_ = false;
        IntentFilter filter = new IntentFilter();

        if (isSupportBluetooth()) {
            Logger2.debug(TAG, "init isSupportBluetooth ! ");
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            // Seeding from the live profile state means a connect broadcast for an already
            // connected headset does not notify a second time.
            blueToothHeadsetConnected_ = isBluetoothHeadsetAvailable();
        }

        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(this, filter);

        return 0;
    }

    /**
     * Pending delayed tasks are not removed from the handler. Setting released_ turns each of them
     * into a no-op when it runs.
     */
    public void release(Context context) {
        context.unregisterReceiver(this);
        released_ = true;
        blueToothHeadsetConnected_ = false;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        Logger2.debug(TAG, "onReceive intent action = " + action);

        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Each runnable captures the intent, so the delayed task reads the extras as they were
            // at broadcast time.
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    if (!released_) {
                        processWiredHeadsetPlug(intent);
                    }
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    if (!released_) {
                        processBlueToothStateEvent(intent);
                    }
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    if (!released_) {
                        processBlueToothHeadsetConnectionStateEvent(intent);
                    }
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    if (!released_) {
                        processBlueToothAdapterConnectionStateEvent(intent);
                    }
                }
            }, EVENT_DELAY_PROCESS_MS);
        }
    }

    private void processWiredHeadsetPlug(Intent intent) {
        // An extra of 1 means plugged. A missing extra defaults to 0 and is reported as unplugged.
        int state = intent.getIntExtra("state", 0);
        if (listener_ != null) {
            listener_.onWiredHeadsetEvent(state == 1);
        }
    }

    private void processBlueToothAdapterConnectionStateEvent(Intent intent) {
        // These match the platform's STATE_CONNECTED and STATE_DISCONNECTED values. Connecting,
        // disconnecting and a missing extra (-1) fall through without any change.
        final int BluetoothStateConnected = 2;
        final int BluetoothStateDisconnected = 0;
        int state = intent
            .getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        boolean notify = false;
        BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blueToothAdapter == null) {
            Logger2.error(TAG, "system error");
            return;
        }

        if (state == BluetoothStateConnected) {
            // The adapter broadcast alone does not say which profile connected, so the headset
            // profile is re-checked before the cache is updated.
            if (!isBluetoothHeadsetAvailable()) {
                Logger2.debug(TAG,
                    "bluetooth connected notify,but not headset or device has disconnected");
            } else {
                Logger2.debug(TAG,
                    "processBlueToothAdapterConnectionStateEvent buletooth device is STATE_CONNECTED blueToothHeadsetConnected_ = " + blueToothHeadsetConnected_);
                if (!blueToothHeadsetConnected_) {
                    blueToothHeadsetConnected_ = true;
                    notify = true;
                }

            }
        } else if (state == BluetoothStateDisconnected) {
            Logger2.debug(TAG, "buletooth is STATE_DISCONNECTED");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_ = false;
                notify = true;
            }
        }

        // The listener receives the updated cached value, true after a connect flip and false
        // after a disconnect flip.
        if (notify && listener_ != null) {
            listener_.onBluetoothEvent(blueToothHeadsetConnected_);
        }
    }

    /**
     * Both STATE_TURNING_OFF (13) and STATE_OFF (10) clear the cache. Because the first one
     * already sets it to false, the sequence 13 then 10 yields only one onBluetoothEvent(false).
     */
    private void processBlueToothStateEvent(Intent intent) {
        final int BluetoothStateTurningOff = 13;
        final int BluetoothStateOff = 10;

        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        Logger2.debug(TAG, "processBlueToothStateEvent ! state = " + state);

        boolean notify = false;
        if (state == BluetoothStateOff) {
            Logger2.debug(TAG, "buletooth is STATE_OFF");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_ = false;
                notify = true;
            }
        } else if (state == BluetoothStateTurningOff) {
            Logger2.debug(TAG, "buletooth is STATE_TURNING_OFF");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_ = false;
                notify = true;
            }
        }

        if (notify && listener_ != null) {
            listener_.onBluetoothEvent(false);
        }
    }

    /**
     * Same flip-and-notify logic as the adapter handler, but it reads the headset profile
     * broadcast's EXTRA_STATE.
     */
    private void processBlueToothHeadsetConnectionStateEvent(Intent intent) {
        final int BluetoothStateConnected = 2;
        final int BluetoothStateDisconnected = 0;
        int state = intent
            .getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
        Logger2.debug(TAG, "processBlueToothHeadsetConnectionStateEvent ! state = " + state);
        boolean notify = false;
        if (state == BluetoothStateConnected) {
            if (!isBluetoothHeadsetAvailable()) {
                Logger2.debug(TAG,
                    "bluetooth connected notify,but not headset or device has disconnected");
            } else {
                Logger2.debug(TAG,
                    "processBlueToothHeadsetConnectionStateEvent buletooth device is STATE_CONNECTED blueToothHeadsetConnected_ = " + blueToothHeadsetConnected_);
                if (!blueToothHeadsetConnected_) {
                    blueToothHeadsetConnected_ = true;
                    notify = true;
                }
            }
        } else if (state == BluetoothStateDisconnected) {
            Logger2.debug(TAG, "buletooth is STATE_DISCONNECTED");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_ = false;
                notify = true;
            }
        }

        if (notify && listener_ != null) {
            listener_.onBluetoothEvent(blueToothHeadsetConnected_);
        }
    }


    /**
     * True only when an adapter exists, it is enabled, and the headset profile reports connected;
     * a disabled adapter returns false without querying the profile.
     */
    private boolean isBluetoothHeadsetAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger2.error(TAG, "device do not support bluetooth");
            return false;
        }

        if (!SensitiveApiGuard.isBluetoothEnabled(adapter)) {
            return false;
        }

        return BluetoothProfile.STATE_CONNECTED == SensitiveApiGuard
            .getProfileConnectionState(adapter, BluetoothProfile.HEADSET);
    }

    private boolean isSupportBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger2.error(TAG, "device do not support bluetooth");
            return false;
        }

        return true;
    }

    /**
     * Callbacks run on the handler's thread after the 1.2 s delay, not on the broadcast thread.
     */
    public interface DeviceEventListener {
        public void onBluetoothEvent(boolean isConnected);

        public void onWiredHeadsetEvent(boolean isConnected);
    }
}
