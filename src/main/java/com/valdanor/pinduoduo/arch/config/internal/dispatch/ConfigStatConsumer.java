/*
 * Carries a string map of config update statistics to stat listeners, serialized as an entry count
 * followed by key and value strings. On dispatch each non-null ConfigStatListener receives the
 * entries stored under KEY_CHECK_UPDATE and KEY_UPDATE_RESULT; any other entries travel in the
 * parcel but are not passed on.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigStatConsumer implements EventDispatcher.EventConsumer {

    private final Map<String, String> stats;

    public ConfigStatConsumer(Map<String, String> stats) {
        this.stats = stats;
    }

    /**
     * Reads key then value for each entry, matching the order writeToParcel writes them;
     * SafeCollections.put stores each pair in a fresh HashMap.
     */
    protected ConfigStatConsumer(Parcel in) {
        int size = in.readInt();
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            SafeCollections.put(map, in.readString(), in.readString());
        }
        stats = map;
    }

    /**
     * The only two map keys dispatch reads; whatever SafeCollections.get returns for a missing
     * entry is what listeners receive.
     */
    public static final String KEY_CHECK_UPDATE = "key_check_update";
    public static final String KEY_UPDATE_RESULT = "key_update_result";

    @Override
    public void accept(ListenerManager object) {
        dispatch(object);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SafeCollections.size(stats));
        for (Map.Entry<String, String> entry : stats.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ConfigStatConsumer> CREATOR = new Parcelable.Creator<ConfigStatConsumer>() {
        @Override
        public ConfigStatConsumer createFromParcel(Parcel in) {
            return new ConfigStatConsumer(in);
        }

        @Override
        public ConfigStatConsumer[] newArray(int size) {
            return new ConfigStatConsumer[size];
        }
    };

    public void dispatch(ListenerManager listenerManager) {
        // Both values are looked up again for each listener from the same map, so every listener
        // in one dispatch gets the same pair.
        Iterator iterator = SafeCollections.iterator(listenerManager.getConfigStatListeners());
        while (iterator.hasNext()) {
            ConfigStatListener configStatListener = (ConfigStatListener) iterator.next();
            if (configStatListener != null) {
                configStatListener.onConfigStatChange(SafeCollections.get(stats, KEY_CHECK_UPDATE), SafeCollections.get(stats, KEY_UPDATE_RESULT));
            }
        }
    }
}
