/*
 * Carries a list of changed experiment keys across a Parcel and, when run, calls each
 * ExpKeyChangeListener registered for those keys. Each registration is a pair of a Boolean and a
 * listener, and the Boolean chooses the UI thread or the compute pool through
 * ListenerCallDispatcher. EventDispatcher treats this type specially and refreshes the AB flags
 * before broadcasting it.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpAbKeyChangeConsumer extends ListenerCallDispatcher implements EventDispatcher.EventConsumer {

    private List<String> keys;

    public ExpAbKeyChangeConsumer(List<String> keys) {
        this.keys = keys;
    }

    /**
     * Reads the count and then that many strings, the layout writeToParcel produces; both sides
     * must change together.
     */
    protected ExpAbKeyChangeConsumer(Parcel in) {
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
        // Listeners are looked up per key, so one registered under several changed keys is called
        // once for each of them.
        if (!keys.isEmpty()) {
            for (Iterator<String> keyIterator = SafeCollections.iterator(keys); keyIterator.hasNext();) {
                for (Iterator<Pair<Boolean, ExpKeyChangeListener>> it = SafeCollections.iterator(config.getExpKeyChangeListeners(keyIterator.next())); it.hasNext();) {
                    final Pair<Boolean, ExpKeyChangeListener> pair = it.next();
                    // A true first element in the pair runs onExpKeyChange on the UI thread, false
                    // runs it on the compute pool.
                    callListeners(NullUnboxGuard.unboxBoolean(pair.first), new Runnable() {
                        @Override
                        public void run() {
                            pair.second.onExpKeyChange();
                        }
                    }, "RemoteConfig#ExpAbKeyChangeConsumer");
                }
            }
        }
    }

    public static final Creator<ExpAbKeyChangeConsumer> CREATOR = new Creator<ExpAbKeyChangeConsumer>() {
        @Override
        public ExpAbKeyChangeConsumer createFromParcel(Parcel in) {
            return new ExpAbKeyChangeConsumer(in);
        }

        @Override
        public ExpAbKeyChangeConsumer[] newArray(int size) {
            return new ExpAbKeyChangeConsumer[size];
        }
    };
}
