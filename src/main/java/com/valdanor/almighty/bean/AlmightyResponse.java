/*
 * Carries a result code, a message and a payload of any type, and moves the response between
 * processes as a Parcel. Only code and msg are parcelled here, so a base instance rebuilt from a
 * parcel has null data. The string subclass appends data after these two fields.
 */
package com.valdanor.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlmightyResponse<T> implements Parcelable {

    protected int code;
    protected String msg;
    protected T data;

    public AlmightyResponse() {
    }

    protected AlmightyResponse(Parcel in) {
        // Reads code, then msg, the same order writeToParcel uses, so a subclass constructor must
        // call this first.
        code = in.readInt();
        msg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlmightyResponse> CREATOR = new Creator<AlmightyResponse>() {
        @Override
        public AlmightyResponse createFromParcel(Parcel in) {
            return new AlmightyResponse(in);
        }

        @Override
        public AlmightyResponse[] newArray(int size){
            return new AlmightyResponse[size];
        }
    };

    @Override
    public String toString() {
        // Prints data through its own toString, or as null when no payload is set.
        return ("AlmightyResponse{"
                + "code=" + code
                + ", msg='" + msg + '\''
                + ", data=" + data
                + '}');
    }
}
