/*
 * Carries a set of changed config keys, possibly across a Parcel, and when given a ListenerManager
 * schedules one callback per content listener registered for each key, then one onConfigChanged
 * per global listener. Each content listener's pair decides whether its callback is posted to the
 * main-thread handler or run as a ThreadPool compute task, while global listeners always go to the
 * compute task. Callbacks run later on those threads, so each listener gets the value RemoteConfig
 * holds when its task executes.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 专门处理 Config 变化回调的消费者。
 */
public class ConfigContentConsumer implements EventDispatcher.EventConsumer {

    private static final String TAG = "PinRC.ConfigConsumer";

    /**
     * Serialized as a count followed by each key, and the Parcel constructor reads them back in
     * that same order, so both sides must change together.
     */
    private final Set<String> keys;
    /**
     * Not written to the parcel; both constructors fetch the ThreadBiz.BS main handler from
     * ThreadPool instead.
     */
    private PddHandler handler;

    public ConfigContentConsumer(Set<String> keys) {
        this.keys = keys;
        this.handler = ThreadPool.getInstance().getMainHandler(ThreadBiz.BS);
    }

    protected ConfigContentConsumer(Parcel in) {
        final int size = in.readInt();
        final Set<String> keys = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.keys = keys;
        this.handler = ThreadPool.getInstance().getMainHandler(ThreadBiz.BS);
    }

    @Override
    public void accept(ListenerManager object) {
        dispatch(object);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keys.size());
        for (String key : keys) {
            dest.writeString(key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ConfigContentConsumer> CREATOR = new Parcelable.Creator<ConfigContentConsumer>() {
        @Override
        public ConfigContentConsumer createFromParcel(Parcel in) {
            return new ConfigContentConsumer(in);
        }

        @Override
        public ConfigContentConsumer[] newArray(int size) {
            return new ConfigContentConsumer[size];
        }
    };

    /**
     * @param listenerManager 监听管理器。
     */
    public void dispatch(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }

        // A null or empty key set returns here, so global listeners are skipped too, not only the
        // per-key content listeners.
        if (keys == null || keys.size() <= 0) {
            return;
        }
        Logger2.info(TAG, "Config is changed, start to dispatch. size: " + keys.size());
        for (final String key : keys) {
            // 逐一处理变化的 key。广播 Config 变化。
            Iterator iterator = SafeCollections.iterator(listenerManager.getContentListeners(key));
            while (iterator.hasNext()) {
                // Each pair holds a Boolean choosing the main thread, unboxed through
                // NullUnboxGuard, and the ContentListener to call.
                final Pair pair = (Pair) iterator.next();
                dispatchTask(NullUnboxGuard.unboxBoolean((Boolean) pair.first), new Runnable() {
                    @Override
                    public void run() {
                        // The value is read when the task runs, not when it is queued, so a
                        // listener sees whatever is current at run time.
                        notifyListener((ContentListener) pair.second, key, RemoteConfig.instance().get(key, null));
                    }
                });
            }
        }

        // Global listeners are told once per dispatch, however many keys changed, and only after
        // every content task has been queued.
        Iterator iterator = SafeCollections.iterator(listenerManager.getGlobalListeners());
        while (iterator.hasNext()) {
            final GlobalListener globalListener = (GlobalListener) iterator.next();
            if (globalListener == null) {
                continue;
            }
            dispatchTask(false, new Runnable() {
                @Override
                public void run() {
                    globalListener.onConfigChanged();
                }
            });
        }

    }

    /**
     * True posts to the main handler; false hands the task to ThreadPool.computeTask under
     * ThreadBiz.BS with a fixed task name.
     */
    private void dispatchTask(boolean inMain, Runnable runnable) {
        if (inMain) {
            postToMain(runnable);
        } else {
            ThreadPool.getInstance().computeTask(
                    ThreadBiz.BS, "RemoteConfig#configConsumerCallback", runnable);
        }
    }

    private void postToMain(Runnable runnable) {
        this.handler.post("RemoteConfig#configConsumerCallbackOnMain", runnable);
    }

    private void notifyListener(ContentListener listener, String key, String value) {
        Logger2.debug(TAG, "config changes. key: %s, curVal: %s", key, value);
        // The old value is always passed as null; only the key and the current value reach the
        // listener.
        listener.onContentChanged(key, null, value);
    }
}
