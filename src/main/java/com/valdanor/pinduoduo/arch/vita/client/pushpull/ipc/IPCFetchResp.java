/*
 * Carries a FetchResp between processes as a Parcelable. It writes five fields: components, code,
 * v3Fetch, delayTime and helpMsg. The parcel constructor must read them in exactly the order
 * writeToParcel writes them. code is not taken from the FetchResp and stays -2 until a caller
 * assigns it. In the receiving process, getFetchResp rebuilds a FetchResp from the four response
 * fields.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新组件响应参数封装类
 */
public class IPCFetchResp implements Parcelable {
    private FetchResp fetchResp;
    public List<RemoteComponentInfo> components;
    public boolean v3Fetch;
    public int delayTime;  //更新delayTime
    public int code;
    public String helpMsg;

    /**
     * The read order must match writeToParcel. Reordering one side without the other shifts every
     * later field; for example, code would be read as the v3Fetch byte.
     */
    protected IPCFetchResp(Parcel in) {
        components = in.createTypedArrayList(RemoteComponentInfo.CREATOR);
        code = in.readInt();
        v3Fetch = in.readByte() != 0;
        delayTime = in.readInt();
        helpMsg = in.readString();
    }

    /**
     * Builds an empty response with code -2, v3Fetch false and delayTime 0.
     */
    public IPCFetchResp() {
        components = new ArrayList<>();
        v3Fetch = false;
        code = -2;
    }

    public static final Creator<IPCFetchResp> CREATOR = new Creator<IPCFetchResp>() {
        @Override
        public IPCFetchResp createFromParcel(Parcel in) {
            return new IPCFetchResp(in);
        }

        @Override
        public IPCFetchResp[] newArray(int size) {
            return new IPCFetchResp[size];
        }
    };

    /**
     * Copies the response fields but leaves code at -2. The IPC delegates set the real code right
     * after this constructor.
     */
    public IPCFetchResp(FetchResp fetchResp){
        components = new ArrayList<>();
        code = -2;
        this.fetchResp = fetchResp;
        components = fetchResp.getLatestComponents();
        v3Fetch = fetchResp.isV3Fetch();
        delayTime = fetchResp.getDelayTime();
        helpMsg = fetchResp.getHelpMsg();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
        dest.writeInt(code);
        // The boolean is sent as 1 or 0. It is read back as true for any non-zero byte.
        dest.writeByte((byte) (v3Fetch ? 1 : 0));
        dest.writeInt(delayTime);
        dest.writeString(helpMsg);
    }

    /**
     * In the sending process, this returns the original FetchResp. After unparceling, it builds
     * one lazily from the parcelled fields and caches it. The code is not part of the rebuilt
     * object, so callers read it from the public field.
     */
    public FetchResp getFetchResp() {
        if (fetchResp == null) {
            fetchResp = new FetchResp();
            fetchResp.setLatestComponents(components);
            fetchResp.setV3Fetch(v3Fetch);
            fetchResp.setDelayTime(delayTime);
            fetchResp.setHelpMsg(helpMsg);
        }
        return fetchResp;
    }
}
