/*
 * Sends a session id together with an IPCStringByteBufferMap of named buffers across IPC.
 * writeToParcel writes the id and then the map as a nested Parcelable, and the Parcel constructor
 * reads them back in that same order. Both sides catch any Throwable and only log it, so a failure
 * never reaches the caller.
 */
package com.valdanor.almighty.ai.model.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.core.log.Logger;

public class IPCAiSessionRunData implements Parcelable {
    private static final String TAG = "Almighty.IPCAiSessionRunData";

    private String sessionId;
    private IPCStringByteBufferMap data;

    public IPCAiSessionRunData(String sessionId, IPCStringByteBufferMap result) {
        this.sessionId = sessionId;
        this.data = result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public IPCStringByteBufferMap getData() {
        return data;
    }

    /**
     * If reading fails part way, the error is logged and the object is still built; any field not
     * read before the failure stays null.
     */
    protected IPCAiSessionRunData(Parcel in) {
        try {
            sessionId = in.readString();
            data = in.readParcelable(IPCByteBuffer.class.getClassLoader());
        } catch (Throwable e) {
            Logger.e(TAG, "IPCAiSessionRunData", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(sessionId);
            dest.writeParcelable(data, flags);
        } catch (Throwable e) {
            Logger.e(TAG, "writeToParcel", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCAiSessionRunData> CREATOR = new Creator<IPCAiSessionRunData>() {
        @Override
        public IPCAiSessionRunData createFromParcel(Parcel in) {
            return new IPCAiSessionRunData(in);
        }

        @Override
        public IPCAiSessionRunData[] newArray(int size) {
            return new IPCAiSessionRunData[size];
        }
    };
}
