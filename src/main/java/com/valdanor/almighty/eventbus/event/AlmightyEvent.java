/*
 * Carries an action string and a data string across processes as a Parcel, and prints both in
 * toString.
 */
package com.valdanor.almighty.eventbus.event;

import android.os.Parcel;
import android.os.Parcelable;

public class AlmightyEvent implements Parcelable {

    private String action;
    private String data;

    @Override
    public String toString() {
        return ("AlmightyEvent{action='" + action + '\'' + ", data='" + data + '\'' + '}');
    }

    /**
     * Reads action, then data, mirroring the order writeToParcel uses.
     */
    protected AlmightyEvent(Parcel in) {
        action = in.readString();
        data = in.readString();
    }

    public static final Creator<AlmightyEvent> CREATOR = new Creator<AlmightyEvent>() {

        @Override
        public AlmightyEvent createFromParcel(Parcel in) {
            return new AlmightyEvent(in);
        }

        @Override
        public AlmightyEvent[] newArray(int size) {
            return new AlmightyEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping these two writes without also changing the constructor would exchange action
        // and data on the receiving side.
        dest.writeString(this.action);
        dest.writeString(this.data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
