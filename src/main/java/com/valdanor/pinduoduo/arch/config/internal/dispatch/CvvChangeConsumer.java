/*
 * Wraps one key and value change and passes it to every ConfigCvvListener in the ListenerManager,
 * synchronously on the caller's thread. The pair crosses a Parcel as two strings, written and read
 * key first.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.ConfigCvvListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class CvvChangeConsumer implements EventDispatcher.EventConsumer {

    private String key;
    private String value;

    public CvvChangeConsumer(String key, String value) {
        this.key = key;
        this.value = value;
    }

    protected CvvChangeConsumer(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CvvChangeConsumer> CREATOR = new Parcelable.Creator<CvvChangeConsumer>() {
        @Override
        public CvvChangeConsumer createFromParcel(Parcel in) {
            return new CvvChangeConsumer(in);
        }

        @Override
        public CvvChangeConsumer[] newArray(int size) {
            return new CvvChangeConsumer[size];
        }
    };

    @Override
    public void accept(ListenerManager object) {
        dispatch(object);
    }

    /**
     * Listeners are called in iteration order on the current thread, so one that blocks delays
     * those after it; a null manager returns without calling any.
     */
    public void dispatch(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }
        Iterator iterator = SafeCollections.iterator(listenerManager.getConfigCvvListeners());
        while (iterator.hasNext()) {
            ConfigCvvListener abConfigCvvListener = (ConfigCvvListener) iterator.next();
            abConfigCvvListener.onConfigCvvChange(key, value);
        }
    }
}
