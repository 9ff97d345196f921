/*
 * Parcelable carrier for a framework process name and a service ID. writeToParcel writes the two
 * strings in that order and the Parcel constructor reads them back in the same order, so the two
 * must change together. CREATOR is the static factory that Android uses to rebuild single
 * instances and arrays from a Parcel.
 */
package com.valdanor.almighty.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class IpcGetServiceBean implements Parcelable {

    /**
     * 框架进程名
     */
    private String frameworkProcessName;
    /**
     * 服务ID
     */
    private String serviceId;

    public IpcGetServiceBean() {
    }

    protected IpcGetServiceBean(Parcel in) {
        frameworkProcessName = in.readString();
        serviceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(frameworkProcessName);
        dest.writeString(serviceId);
    }

    @Override
    public int describeContents() {
        // 0 means no special objects, such as file descriptors, are flattened into the Parcel.
        return 0;
    }

    public static final Creator<IpcGetServiceBean> CREATOR = new Creator<IpcGetServiceBean>() {
        @Override
        public IpcGetServiceBean createFromParcel(Parcel in) {
            return new IpcGetServiceBean(in);
        }

        @Override
        public IpcGetServiceBean[] newArray(int size) {
            return new IpcGetServiceBean[size];
        }
    };

    @Override
    public String toString() {
        return "GetServiceBean{" +
                "frameworkProcessName='" + frameworkProcessName + '\'' +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }
}
