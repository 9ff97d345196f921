package com.android.efix.load;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.android.efix.EfixLog;

/**
 * Tells the app's other processes that a patch version was installed for hot apply; each
 * registered process then loads it (EfixUtils.loadPatch checks that it is meant for it).
 */
class EBroadcast {
    private static final String TAG = "Efix.EBroadcast";
    private static final String EXTRA_VERSION = "efix_patch_version";
    private static volatile boolean registered;

    private static String action(Context context) {
        return context.getPackageName() + ".efix.HOT_APPLY";
    }

    static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                final long version = intent.getLongExtra(EXTRA_VERSION, 0L);
                EfixLog.logInfoFormat(TAG, "hot apply received: %s", version);
                if (version > 0) {
                    ThreadExecutor.post(() -> EfixUtils.loadPatch(appContext, version));
                }
            }
        };
        IntentFilter filter = new IntentFilter(action(appContext));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    static void notifyHotApply(Context context, long version) {
        Intent intent = new Intent(action(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_VERSION, version);
        context.sendBroadcast(intent);
    }
}
