package com.melvetor.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A short system toast, shown on the main thread whatever the caller's thread.
 */
public class ToastUtil {

    public static void showToast(Context context, String message) {
        if (context == null || message == null) {
            return;
        }
        Runnable show = () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
