/*
 * Carries a config name and version number and, on dispatch, calls onVerChanged on each non-null
 * GlobalListener directly on the calling thread. Name and version are parcelled as a string then
 * an int, and the Parcel constructor must read them in that order.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

/**
 * @Description GlobalListener 对应的观察者
 */
public class VersionChangeConsumer implements EventDispatcher.EventConsumer {

    private String name;
    private int version;

    @Override
    public void accept(ListenerManager object) {
        dispatch(object);
    }

    /**
     * 通知所有 GlobalListener，版本已经改变
     *
     * @param listenerManager 监听管理器。
     */
    public void dispatch(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }
        // A null list returns early; getGlobalListeners is called again below, so the list checked
        // here and the one iterated are fetched separately.
        if (listenerManager.getGlobalListeners() == null) {
            return;
        }
        Iterator iterator = SafeCollections.iterator(listenerManager.getGlobalListeners());
        while (iterator.hasNext()) {
            GlobalListener globalListener = (GlobalListener) iterator.next();
            if (globalListener == null) {
                continue;
            }
            // Arguments go version first, then name, the reverse of the constructor's order.
            globalListener.onVerChanged(version, name);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.version);
    }

    public VersionChangeConsumer(String name, int version) {
        this.name = name;
        this.version = version;
    }

    protected VersionChangeConsumer(Parcel in) {
        this.name = in.readString();
        this.version = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VersionChangeConsumer> CREATOR = new Parcelable.Creator<VersionChangeConsumer>() {
        @Override
        public VersionChangeConsumer createFromParcel(Parcel in) {
            return new VersionChangeConsumer(in);
        }

        @Override
        public VersionChangeConsumer[] newArray(int size) {
            return new VersionChangeConsumer[size];
        }
    };
}
