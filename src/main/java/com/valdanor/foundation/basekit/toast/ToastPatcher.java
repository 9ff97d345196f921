package com.valdanor.foundation.basekit.toast;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.mars.xlog.PLog;

import java.lang.reflect.Field;

/**
 * On Android 7.1 a toast whose window token has expired (the app was busy while it was queued)
 * throws BadTokenException from the toast's own handler and crashes the app. patch wraps that
 * handler so the exception is logged and the toast is dropped. Other versions are left as they are.
 */
public class ToastPatcher {

    private static final String TAG = "ToastPatcher";

    public static void patch(Toast toast) {
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler handler = (Handler) handlerField.get(tn);
            if (!(handler instanceof SafeHandler)) {
                handlerField.set(tn, new SafeHandler(handler));
            }
        } catch (Throwable t) {
            PLog.e(TAG, "patch failed: " + t);
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler impl;

        SafeHandler(Handler impl) {
            super(impl.getLooper());
            this.impl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                impl.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                PLog.e(TAG, "toast dropped: " + e);
            }
        }
    }
}
