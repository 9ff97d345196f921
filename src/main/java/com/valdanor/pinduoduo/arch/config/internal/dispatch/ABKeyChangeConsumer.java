/*
 * Carries a list of changed A/B keys across a Parcel and, when run, calls the listeners registered
 * for each key. Each registration is a pair of a Boolean and an AbChangedListener; the Boolean
 * picks the UI thread or the compute pool through ListenerCallDispatcher. The Parcel constructor
 * reads the key list back in the order writeToParcel wrote it.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ABKeyChangeConsumer extends ListenerCallDispatcher implements EventDispatcher.EventConsumer {

    private List<String> keys;

    public ABKeyChangeConsumer(List<String> keys) {
        this.keys = keys;
    }

    /**
     * Reads the count and then that many strings, the layout writeToParcel produces; both sides
     * must change together.
     */
    protected ABKeyChangeConsumer(Parcel in) {
        int s = in.readInt();
        keys = new ArrayList<>(s);
        for (int i = 0; i < s; i++) {
            keys.add(in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the key count and then each key in iteration order.
        dest.writeInt(SafeCollections.size(keys));
        for (Iterator<String> it = SafeCollections.iterator(keys); it.hasNext();) {
            dest.writeString(it.next());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void accept(final ListenerManager config) {
        if (config == null) {
            return;
        }
        // Listeners are looked up per changed key, so a listener registered under two of the keys
        // runs twice: with keys [a, b] and listener L on both, L is scheduled once for a and once
        // for b.
        if (!keys.isEmpty()) {
            for (Iterator<String> keyIterator = SafeCollections.iterator(keys); keyIterator.hasNext();) {
                for (Iterator<Pair<Boolean, AbChangedListener>> it = SafeCollections.iterator(config.getAbChangeListenersByKey(keyIterator.next())); it.hasNext();) {
                    final Pair<Boolean, AbChangedListener> pair = it.next();
                    // A true first element in the pair runs the callback on the UI thread, false
                    // runs it on the compute pool, and NullUnboxGuard handles a null Boolean.
                    callListeners(NullUnboxGuard.unboxBoolean(pair.first), new Runnable() {
                        @Override
                        public void run() {
                            pair.second.onAbChanged();
                        }
                    }, "RemoteConfig#ABKeyChangeConsumer");
                }
            }
        }
    }
    public static final Creator<ABKeyChangeConsumer> CREATOR = new Creator<ABKeyChangeConsumer>() {
        @Override
        public ABKeyChangeConsumer createFromParcel(Parcel in) {
            return new ABKeyChangeConsumer(in);
        }

        @Override
        public ABKeyChangeConsumer[] newArray(int size) {
            return new ABKeyChangeConsumer[size];
        }
    };
}
