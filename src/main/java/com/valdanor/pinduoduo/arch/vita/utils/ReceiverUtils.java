/*
 * Wraps broadcast receiver registration and broadcast sending so that any Throwable goes to
 * VitaContext's error reporter instead of reaching the caller.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class ReceiverUtils {

    /**
     * If registration throws, the receiver stays unregistered and the only trace is the reported
     * error.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // On TIRAMISU and later, the receiver is registered with RECEIVER_NOT_EXPORTED so
            // other apps cannot send to it. Earlier versions use the two-argument call, which
            // takes no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        } catch (Throwable e) {
            VitaContext.getErrorReporter().onCaughtThrowable(e);
        }
    }

    public static void sendBroadcastSafely(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            VitaContext.getErrorReporter().onCaughtThrowable(e);
        }
    }
}
