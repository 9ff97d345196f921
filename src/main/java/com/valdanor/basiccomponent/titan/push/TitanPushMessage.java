/*
 * Value object for one text push, holding business type, sub-type, message id and body, and able
 * to cross process boundaries as a Parcelable.
 */
package com.valdanor.basiccomponent.titan.push;

import android.os.Parcel;
import android.os.Parcelable;

public class TitanPushMessage implements Parcelable {
    public int bizType;
    public int subBizType;
    public String msgId;
    public String msgBody;

    public static final Creator<TitanPushMessage> CREATOR = new Creator<TitanPushMessage>() {
        public TitanPushMessage createFromParcel(Parcel source) {
            return new TitanPushMessage(source);
        }

        public TitanPushMessage[] newArray(int size) {
            return new TitanPushMessage[size];
        }
    };

    public TitanPushMessage() {
    }

    public TitanPushMessage(int bizType, int subBizType, String msgId, String msgBody) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.msgId = msgId;
        this.msgBody = msgBody;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: bizType, subBizType, msgId,
     * msgBody. Changing one side without the other misreads every later field.
     */
    protected TitanPushMessage(Parcel in) {
        this.bizType = in.readInt();
        this.subBizType = in.readInt();
        this.msgId = in.readString();
        this.msgBody = in.readString();
    }

    @Override
    public int describeContents() {
        // The fields are only ints and strings, so no special content flags apply.
        return 0;
    }

    @Override
    public String toString() {
        // Includes the full body; TitanPushDispatcher logs messages with %s, so bodies reach the
        // log through this method.
        return "TitanPushMessage{" +
                "bizType=" + bizType +
                ", subBizType=" + subBizType +
                ", msgId='" + msgId + '\'' +
                ", msgBody='" + msgBody + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bizType);
        dest.writeInt(this.subBizType);
        dest.writeString(this.msgId);
        dest.writeString(this.msgBody);
    }
}
