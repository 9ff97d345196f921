/*
 * Parcelable form of the AI service that is rebuilt from a Parcel through CREATOR. All field
 * reading is done by the AlmightyBaseService constructor, so the parcel layout is defined there.
 */
package com.valdanor.almighty.ai.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.almighty.service.ai.AlmightyAiService;
import com.valdanor.almighty.service.impl.AlmightyBaseService;

public class AlmightyAiServiceImpl extends AlmightyBaseService implements AlmightyAiService {
    protected AlmightyAiServiceImpl(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AlmightyAiServiceImpl> CREATOR = new Parcelable.Creator<AlmightyAiServiceImpl>() {
        @Override
        public AlmightyAiServiceImpl createFromParcel(Parcel parcel) {
            return new AlmightyAiServiceImpl(parcel);
        }

        @Override
        public AlmightyAiServiceImpl[] newArray(int i) {
            return new AlmightyAiServiceImpl[i];
        }
    };
}
