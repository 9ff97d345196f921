/*
 * Moves a ByteBuffer across IPC by copying its bytes into a byte array. writeToParcel writes a
 * length and then the array. The Parcel constructor reads that length, checks it, and copies the
 * bytes into a new direct buffer in native byte order.
 */
package com.valdanor.almighty.ai.model.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.almighty.ai.util.ByteBufferUtils;
import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IPCByteBuffer implements Parcelable {
    private static final String TAG = "Almighty.IPCByteBuffer";

    private ByteBuffer value;

    public IPCByteBuffer(ByteBuffer value) {
        this.value = value;
    }

    public ByteBuffer value() {
        return value;
    }

    protected IPCByteBuffer(Parcel in) {
        try {
            int length = in.readInt();
            // A length larger than the bytes still unread cannot be satisfied, so it is rejected;
            // the exception is caught below and value stays null.
            if (length < 0 || length > in.dataAvail()) {
                throw new IllegalArgumentException("invalid length: " + length);
            }
            byte[] data = new byte[length];
            in.readByteArray(data);
            value = ByteBuffer.allocateDirect(length);
            value.order(ByteOrder.nativeOrder());
            value.put(data);
        } catch (Exception e) {
            Logger.e(TAG, "construction", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // A null buffer is sent as a zero-length array, so the reader receives an empty direct
            // buffer rather than null.
            byte[] data = new byte[0];
            if (value != null) {
                data = ByteBufferUtils.toByteArray(value);
            }
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } catch (Exception e) {
            Logger.e(TAG, "writeToParcel", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCByteBuffer> CREATOR = new Creator<IPCByteBuffer>() {
        @Override
        public IPCByteBuffer createFromParcel(Parcel in) {
            return new IPCByteBuffer(in);
        }

        @Override
        public IPCByteBuffer[] newArray(int size) {
            return new IPCByteBuffer[size];
        }
    };
}
