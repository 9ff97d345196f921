/*
 * Registers receivers on, and sends broadcasts through, the current application context. Any
 * exception is logged and swallowed, so callers never see a failure.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.core.log.Logger2;

/**
 * 发送 broadcast
 */
public class BroadcastUtils {
    private static final String TAG = "PinRC.BroadcastUtils";

    public static void registerBroadcast(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        try {
            // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU), so only on those versions is
            // the receiver registered as not exported, which keeps other apps from delivering to
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PddActivityThread.currentApplication().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                PddActivityThread.currentApplication().registerReceiver(broadcastReceiver, intentFilter);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "registerBroadcast exception: ", e);
        }
    }
    /**
     * The intent is sent as given from the application context, and a failed send is only logged,
     * so the caller cannot tell it failed.
     */
    public static void sendBroadcast(Intent intent) {
        try {
            PddActivityThread.currentApplication().sendBroadcast(intent);
        } catch (Exception e) {
            Logger2.error(TAG, "send broadcast exception: ", e);
        }
    }
}
