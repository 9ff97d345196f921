/*
 * Sends a two-dimensional float array, which may be ragged, across IPC by writing the row count
 * and then, for each row, its length followed by its floats. The Parcel constructor reads the same
 * sequence back into new row arrays, so the write and read loops must keep the same order. For
 * example, {{1,2},{3}} is written as 2, then 2 and two floats, then 1 and one float.
 */
package com.valdanor.almighty.ai.model.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.core.log.Logger;

/**
 * 用于 IPC 传输二维浮点数数组
 */
public class IPCFloat2D implements Parcelable {
    private static final String TAG = "Almighty." + "IPCDyadicFloatArray";
    private float[][] value;

    public IPCFloat2D(float[][] value) {
        this.value = value;
    }

    public float[][] value() {
        return value;
    }

    protected IPCFloat2D(Parcel in) {
        try {
            int length1 = in.readInt();
            // Each row length and each float takes at least four bytes, so a count above the
            // remaining bytes divided by 4 is rejected; with 40 bytes left, at most 10 is
            // accepted.
            if (length1 < 0 || length1 > in.dataAvail() / 4) {
                throw new IllegalArgumentException("invalid length: " + length1);
            }
            value = new float[length1][];
            for (int index1 = 0; index1 < length1; index1++) {
                int length2 = in.readInt();
                if (length2 < 0 || length2 > in.dataAvail() / 4) {
                    throw new IllegalArgumentException("invalid length: " + length2);
                }
                value[index1] = new float[length2];
                in.readFloatArray(value[index1]);
            }
        } catch (Exception e) {
            Logger.e(TAG, "construction", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // A null value throws here; the exception is logged, and nothing after the point of
            // failure is written.
            dest.writeInt(value.length);
            for (int index1 = 0; index1 < value.length; index1++) {
                float[] array = value[index1];
                dest.writeInt(array.length);
                dest.writeFloatArray(array);
            }
        } catch (Exception e) {
            Logger.e(TAG, "writeToParcel", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCFloat2D> CREATOR = new Creator<IPCFloat2D>() {
        @Override
        public IPCFloat2D createFromParcel(Parcel in) {
            return new IPCFloat2D(in);
        }

        @Override
        public IPCFloat2D[] newArray(int size) {
            return new IPCFloat2D[size];
        }
    };
}
