/*
 * Carries a map from string keys to ByteBuffers across IPC. writeToParcel writes the entry count
 * and then, for each entry, the key followed by the buffer wrapped in an IPCByteBuffer. The Parcel
 * constructor reads the count and rebuilds the map pair by pair, unwrapping each IPCByteBuffer.
 */
package com.valdanor.almighty.ai.model.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class IPCStringByteBufferMap implements Parcelable {
    private static final String TAG = "Almighty.IPCStringByteBufferMap";

    private Map<String, ByteBuffer> value;

    public IPCStringByteBufferMap(Map<String, ByteBuffer> value) {
        this.value = value;
    }

    public Map<String, ByteBuffer> value() {
        return value;
    }

    protected IPCStringByteBufferMap(Parcel in) {
        try {
            int length = in.readInt();
            // A count of zero leaves value null, so a null map and an empty map both arrive as
            // null.
            if (length == 0) {
                return;
            }
            if (length < 0 || length > in.dataAvail()) {
                throw new IllegalArgumentException("invalid length: " + length);
            }
            // Sized at twice the entry count; for example, 3 entries start with capacity 6.
            value = new HashMap<>(length * 2);
            for (int index = 0; index < length; index++) {
                String key = in.readString();
                // A null key, wrapper or buffer stops reading; the entries read so far are kept
                // and the rest of the parcel is left unread.
                if (key == null) {
                    return;
                }
                IPCByteBuffer parcelable = in.readParcelable(IPCByteBuffer.class.getClassLoader());
                if (parcelable == null) {
                    return;
                }
                ByteBuffer item = parcelable.value();
                if (item == null) {
                    return;
                }
                value.put(key, item);
            }
        } catch (Exception e) {
            Logger.e(TAG, "construction", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing 0 for a null map matches the zero check in the Parcel constructor.
        if (value == null) {
            dest.writeInt(0);
            return;
        }
        try {
            dest.writeInt(value.size());
            for (String key : value.keySet()) {
                ByteBuffer item = value.get(key);
                dest.writeString(key);
                // A null buffer is written by IPCByteBuffer as zero bytes, so on the other side it
                // arrives as an empty buffer, not null.
                dest.writeParcelable(new IPCByteBuffer(item), flags);
            }
        } catch (Exception e) {
            Logger.e(TAG, "writeToParcel", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCStringByteBufferMap> CREATOR = new Creator<IPCStringByteBufferMap>() {
        @Override
        public IPCStringByteBufferMap createFromParcel(Parcel in) {
            return new IPCStringByteBufferMap(in);
        }

        @Override
        public IPCStringByteBufferMap[] newArray(int size) {
            return new IPCStringByteBufferMap[size];
        }
    };
}
