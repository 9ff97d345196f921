package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A multicast group the app has entered, and whether its messages should be pushed.
 */
public class MulticastGroupInfo implements Parcelable {
    public int bizType;
    public String groupId;
    public boolean needPush;

    public MulticastGroupInfo(int bizType, String groupId, boolean needPush) {
        this.bizType = bizType;
        this.groupId = groupId;
        this.needPush = needPush;
    }

    protected MulticastGroupInfo(Parcel in) {
        bizType = in.readInt();
        groupId = in.readString();
        needPush = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bizType);
        dest.writeString(groupId);
        dest.writeInt(needPush ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MulticastGroupInfo> CREATOR = new Creator<MulticastGroupInfo>() {
        @Override
        public MulticastGroupInfo createFromParcel(Parcel in) {
            return new MulticastGroupInfo(in);
        }

        @Override
        public MulticastGroupInfo[] newArray(int size) {
            return new MulticastGroupInfo[size];
        }
    };

    @Override
    public String toString() {
        return "MulticastGroupInfo{bizType=" + bizType + ", groupId='" + groupId + "', needPush=" + needPush + '}';
    }
}
