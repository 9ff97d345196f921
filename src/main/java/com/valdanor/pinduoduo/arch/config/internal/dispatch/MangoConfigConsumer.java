/*
 * Carries a set of changed configuration keys, possibly across a Parcel, and notifies listeners
 * when accept is called. For each key it asks the ListenerManager for content listeners and queues
 * one task per listener, either on a main-thread handler or on the BS thread pool, depending on
 * the listener's Boolean flag. Each global listener then gets one task on the pool. writeToParcel
 * and the Parcel constructor share one format: a count followed by that many strings.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashSet;
import java.util.Set;

public class MangoConfigConsumer implements EventDispatcher.EventConsumer {

    private static final String TAG = "Mango.MangoConfigConsumer";

    private Handler mainHandler;
    private ThreadHandler mainHandlerNew;
    /**
     * Shared by both constructors. The public one stores the caller's set as given, so it may be
     * null, which accept treats like an empty set.
     */
    private final Set<String> changedKey;

    public MangoConfigConsumer(Set<String> changedKey) {
        this.changedKey = changedKey;
        mainHandlerNew = ThreadPool.getInstance().newMainHandler(ThreadBiz.BS);
    }

    protected MangoConfigConsumer(Parcel in) {
        // Reads in the order writeToParcel writes: the size first, then each key. For example, a
        // size of 2 is followed by two strings, and duplicate strings collapse in the HashSet.
        int size = in.readInt();

        final Set<String> changedKey = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            changedKey.add(in.readString());
        }
        this.changedKey = changedKey;
        mainHandlerNew = ThreadPool.getInstance().newMainHandler(ThreadBiz.BS);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changedKey.size());
        for (String s : changedKey) {
            dest.writeString(s);
        }
    }

    @Override
    public void accept(ListenerManager manager) {
        if (manager == null) {
            return;
        }
        // Returning here also skips the global listeners, so they fire only when at least one key
        // changed.
        if (changedKey == null || changedKey.size() <= 0) {
            // Changed key list is empty.
            return;
        }

        Logger.info(TAG, "MangoConfig is changed, start to dispatch. size: " + changedKey.size());
        for (final String key : changedKey) {
            //noinspection unchecked
            for (final Pair<Boolean, ContentListener> l : manager.getContentListeners(key)) {
                // The Pair's first element picks the thread: true posts to the main handler and
                // false runs on the pool.
                callback(l.first, new Runnable() {
                    @Override
                    public void run() {
                        // The value is read when the task runs, not when it is queued, so a
                        // listener sees whatever RemoteConfig holds at that moment.
                        invokeListener(l.second, key, RemoteConfig.instance().get(key, null));
                    }
                });
            }
        }

        // Each global listener is called once per accept, however many keys changed, and always
        // off the main thread.
        for (final GlobalListener gl : manager.getGlobalListeners()) {
            if (gl == null) {
                continue;
            }
            callback(false, new Runnable() {
                @Override
                public void run() {
                    gl.onConfigChanged();
                }
            });
        }
    }

    private void callback(boolean inMainThread, Runnable r) {
        if (inMainThread) {
            post(r);
        } else {
            ThreadPool.getInstance().execute(ThreadBiz.BS, "RemoteConfig#configConsumerCallback", r);
        }
    }

    private void post(Runnable r) {
        mainHandlerNew.post("RemoteConfig#configConsumerCallbackOnMain", r);
    }

    private void invokeListener(ContentListener listener, String key, String val) {
        Logger.debug(TAG, "MangoConfig changes. key: %s, curVal: %s", key, val);
        // The previous value is not tracked here, so null is passed as the old value.
        listener.onContentChanged(key, null, val);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<MangoConfigConsumer> CREATOR =
            new Creator<MangoConfigConsumer>() {

                @Override
                public MangoConfigConsumer createFromParcel(Parcel source) {
                    return new MangoConfigConsumer(source);
                }


                @Override
                public MangoConfigConsumer[] newArray(int size) {
                    return new MangoConfigConsumer[size];
                }
            };
}
