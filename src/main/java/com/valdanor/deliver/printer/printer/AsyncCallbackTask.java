/*
 * Runs a caller-supplied Callback's onComplete on an AsyncTask background thread. doInBackground
 * forwards to runCallback, which calls the stored callback if one was given and returns null in
 * every case.
 */
package com.valdanor.deliver.printer.printer;

import android.os.AsyncTask;

import com.android.efix.h;
import com.android.efix.i;

/**
 * 异步执行回调
 */
public class AsyncCallbackTask extends AsyncTask<Void, Void, Void> {
    public static com.android.efix.PatchInvoker patchRedirect;
    private Callback callback;
    public interface Callback {
        void onComplete();
    }
    public AsyncCallbackTask(Callback callback) {
        if (h.a(new Object[]{callback}, this, patchRedirect, false, 1888).a) {
            return;
        }
        this.callback = callback;
    }

    public Void runCallback(Void... voidArr) {
        i proxy = h.a(new Object[]{voidArr}, this, patchRedirect, false, 1897);
        if (proxy.a) {
            return (Void) proxy.b;
        }
        Callback callback = this.callback;
        // A null callback turns the task into a no-op instead of throwing.
        if (callback == null) {
            return null;
        }
        callback.onComplete();
        return null;
    }

    @Override
    public Void doInBackground(Void[] voidArr) {
        return runCallback(voidArr);
    }
}
