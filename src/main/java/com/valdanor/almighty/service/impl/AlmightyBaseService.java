/*
 * Abstract base for services that travel through a Parcel. The constructor reads serviceId and
 * then processName, and writeToParcel writes them in that same order, so subclasses must keep both
 * in step.
 */
package com.valdanor.almighty.service.impl;

import android.os.Parcel;

import com.valdanor.almighty.service.AlmightyService;

public abstract class AlmightyBaseService implements AlmightyService {

    /**
     * 服务ID
     */
    protected String serviceId;
    /**
     * 进程名
     */
    protected String processName;

    protected AlmightyBaseService(Parcel in) {
        serviceId = in.readString();
        processName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(processName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
