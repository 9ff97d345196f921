/*
 * Carries only a session id string across IPC: writeToParcel writes the id and the Parcel
 * constructor, reached through CREATOR, reads it back.
 */
package com.valdanor.almighty.ai.model.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class IPCAiSessionEmptyData implements Parcelable {
    private String sessionId;

    public IPCAiSessionEmptyData(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Reads the single string written by writeToParcel; a null id comes back as null.
     */
    protected IPCAiSessionEmptyData(Parcel in) {
        sessionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the contents flags are 0.
        return 0;
    }

    public static final Creator<IPCAiSessionEmptyData> CREATOR = new Creator<IPCAiSessionEmptyData>() {
        @Override
        public IPCAiSessionEmptyData createFromParcel(Parcel in) {
            return new IPCAiSessionEmptyData(in);
        }

        @Override
        public IPCAiSessionEmptyData[] newArray(int size) {
            return new IPCAiSessionEmptyData[size];
        }
    };
}
