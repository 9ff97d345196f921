package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * The messages of one multicast group. It crosses processes as its JSON form.
 */
public class TitanMulticastMsg implements Parcelable {
    private int bizType;
    private String groupId;
    private List<TitanMulticastMsgItem> msgList;

    public int getBizType() {
        return bizType;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<TitanMulticastMsgItem> getMsgList() {
        return msgList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TitanMulticastMsg> CREATOR = new Creator<TitanMulticastMsg>() {
        @Override
        public TitanMulticastMsg createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), TitanMulticastMsg.class);
        }

        @Override
        public TitanMulticastMsg[] newArray(int size) {
            return new TitanMulticastMsg[size];
        }
    };

    @Override
    public String toString() {
        return "TitanMulticastMsg{bizType=" + bizType + ", groupId='" + groupId + "', msgList=" + msgList + '}';
    }
}
