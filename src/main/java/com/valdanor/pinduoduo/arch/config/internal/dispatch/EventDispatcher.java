/*
 * Sends listener events as broadcasts: dispatchEvents puts an EventConsumer into an Intent, and
 * EventReceiver takes it out and runs it against the shared ListenerManager. The broadcast action
 * comes from the application's package name, and the receiver for it is registered from a
 * thread-pool task started in the constructor.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Log;

import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.util.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class EventDispatcher {

    private static final String logTag = "PinRC.EventDispatcher";
    private static final String extraConsumerKey = "extra:event_consumer";

    /**
     * Consumers travel as Intent extras, so they must be Parcelable, and accept runs on the
     * receiving side with the ListenerManager given to this dispatcher.
     */
    public interface EventConsumer extends Parcelable, Consumer<ListenerManager> {
    }

    /**
     * Errors while unparcelling or running the consumer are logged and not rethrown, and an Intent
     * with no consumer is ignored.
     */
    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                EventConsumer consumer = (EventConsumer) intent.getParcelableExtra(extraConsumerKey);
                if (consumer != null) {
                    EventDispatcher.this.onReceive(consumer);
                }
            } catch (Exception e) {
                // errors while reading or handling the extra are logged
                Log.e(logTag, "handle config event failed", e);
            }
        }
    }

    private final ListenerManager config;

    private final String receiverAction;

    private final Application application;

    public EventDispatcher(ListenerManager config, Application application) {
        this.config = config;
        this.application = application;
        // The action is the package name with ".remote_config" appended, so a package
        // "com.example.app" listens on "com.example.app.remote_config".
        receiverAction = application.getPackageName() + ".remote_config";
        registerReceiver();
    }

    /**
     * Registration is handed to the thread pool instead of running inline in the constructor.
     */
    void registerReceiver() {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#registerReceiver", new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(receiverAction);
                BroadcastUtils.registerBroadcast(new EventReceiver(), filter);
            }
        });
    }

    /**
     * ExpAbKeyChangeConsumer events refresh the AB flags first, before the broadcast goes out.
     * setPackage limits delivery to the current package.
     */
    public void dispatchEvents(EventConsumer consumer) {
        if (consumer instanceof ExpAbKeyChangeConsumer) {
            PureAbRefreshTask.refreshAbFlags();
        }
        BroadcastUtils.sendBroadcast(new Intent()
                .setAction(receiverAction)
                .setPackage(PddActivityThread.currentPackageName())
                .putExtra(extraConsumerKey, consumer));
    }

    /**
     * Runs the consumer directly against the ListenerManager; the receiver calls this, and it can
     * also be called without a broadcast.
     */
    public void onReceive(EventConsumer consumer) {
        consumer.accept(config);
    }
}
