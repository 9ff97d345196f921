/*
 * Handles a general A/B change by scheduling every registered AbChangedListener and then every
 * GlobalListener as separate tasks on the compute pool. The consumer carries no data, so it
 * parcels to nothing, and the receiving side rebuilds it through CREATOR before EventDispatcher
 * runs accept.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class ABConsumer extends ListenerCallDispatcher implements EventDispatcher.EventConsumer {

    private static final String logTag = "PinRC.ABConsumer";

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written because the consumer has no fields; CREATOR therefore just makes a new
     * instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public void accept(final ListenerManager config) {
        if (config == null) {
            return;
        }

        // Null listeners are skipped, and each remaining listener gets its own background task
        // (runOnUiThread false).
        for (Iterator<AbChangedListener> it = SafeCollections.iterator(config.getAbChangedListeners()); it.hasNext();) {
            final AbChangedListener listener = it.next();
            if (listener == null) {
                continue;
            }

            callListeners(false, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Logger2.debug(logTag, "ABConsumer AbChangedListener");
                        listener.onAbChanged();
                    }
                }
            }, "RemoteConfig#ABConsumer");
        }

        // Global listeners are scheduled after all AB listeners have been submitted, also on the
        // background pool.
        for (Iterator<GlobalListener> it = SafeCollections.iterator(config.getGlobalListeners()); it.hasNext();) {
            final GlobalListener listener = it.next();
            if (listener == null) {
                continue;
            }

            callListeners(false, new Runnable() {
                @Override
                public void run() {
                    listener.onABChanged();
                }
            }, "RemoteConfig#globalABConsumer");
        }
    }
    public static final Creator<ABConsumer> CREATOR = new Creator<ABConsumer>() {
        @Override
        public ABConsumer createFromParcel(Parcel in) {
            return new ABConsumer();
        }

        @Override
        public ABConsumer[] newArray(int size) {
            return new ABConsumer[size];
        }
    };
}
