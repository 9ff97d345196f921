/*
 * Fixes the response payload to a String and extends the parent's parcel form by writing data
 * after the code and message the base class writes.
 */
package com.valdanor.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlmightyStringResponse extends AlmightyResponse<String> implements Parcelable {

    protected AlmightyStringResponse(Parcel in) {
        // The base constructor consumes code and msg first, so this read lands on the appended
        // data string.
        super(in);
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must come after super.writeToParcel so the write order matches the constructor's read
        // order.
        dest.writeString(data);
    }

    public AlmightyStringResponse(){
    }
    public static final Creator<AlmightyStringResponse> CREATOR = new Creator<AlmightyStringResponse>() {
        @Override
        public AlmightyStringResponse createFromParcel(Parcel in) {
            return new AlmightyStringResponse(in);
        }

        @Override
        public AlmightyStringResponse[] newArray(int size) {
            return new AlmightyStringResponse[size];
        }
    };
}
