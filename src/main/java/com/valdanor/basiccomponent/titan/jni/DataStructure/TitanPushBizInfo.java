package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push message as native delivers it; the payload is Base64 text.
 */
public class TitanPushBizInfo implements Parcelable {
    private String msgId;
    private int subBizType;
    private String payload;

    public TitanPushBizInfo(String msgId, int subBizType, String payload) {
        this.msgId = msgId;
        this.subBizType = subBizType;
        this.payload = payload;
    }

    protected TitanPushBizInfo(Parcel in) {
        msgId = in.readString();
        subBizType = in.readInt();
        payload = in.readString();
    }

    public String getMsgId() {
        return msgId;
    }

    public int getSubBizType() {
        return subBizType;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeInt(subBizType);
        dest.writeString(payload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TitanPushBizInfo> CREATOR = new Creator<TitanPushBizInfo>() {
        @Override
        public TitanPushBizInfo createFromParcel(Parcel in) {
            return new TitanPushBizInfo(in);
        }

        @Override
        public TitanPushBizInfo[] newArray(int size) {
            return new TitanPushBizInfo[size];
        }
    };

    @Override
    public String toString() {
        return "TitanPushBizInfo{msgId='" + msgId + "', subBizType=" + subBizType + '}';
    }
}
