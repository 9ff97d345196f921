/*
 * Carries a version and a sub-version through a Parcel and passes both to every AbVersionListener.
 * Unlike the other consumers, it calls the listeners directly on the thread that runs accept
 * instead of scheduling tasks.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.AbVersionListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class AbVersionConsumer implements EventDispatcher.EventConsumer {

    private long version;
    private long subVersion;

    public AbVersionConsumer(long version, long subVersion) {
        this.version = version;
        this.subVersion = subVersion;
    }

    /**
     * Reads version and then subVersion, the same order writeToParcel writes them.
     */
    protected AbVersionConsumer(Parcel in) {
        version = in.readLong();
        subVersion = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(version);
        dest.writeLong(subVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void accept(ListenerManager config) {
        notifyVersionListeners(config);
    }

    /**
     * Calls each listener in turn on the current thread, so a slow listener delays the rest; a
     * null config does nothing.
     */
    public void notifyVersionListeners(ListenerManager config) {
        if (config == null) {
            return;
        }

        for (Iterator<AbVersionListener> it = SafeCollections.iterator(config.getAbVersionListeners()); it.hasNext();) {
            it.next().onAbVersionChange(version, subVersion);
        }
    }

    public static final Creator<AbVersionConsumer> CREATOR =  new Creator<AbVersionConsumer>() {
        @Override
        public AbVersionConsumer createFromParcel(Parcel in) {
            return new AbVersionConsumer(in);
        }

        @Override
        public AbVersionConsumer[] newArray(int size) {
            return new AbVersionConsumer[size];
        }
    };
}
