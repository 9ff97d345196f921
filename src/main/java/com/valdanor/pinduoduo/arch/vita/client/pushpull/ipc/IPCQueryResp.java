/*
 * Carries a QueryResp between processes as a Parcelable. Three fields cross the parcel: the
 * component list, the code and the abandon list. code is not taken from the QueryResp and stays -2
 * until a caller assigns it. In the receiving process, getQueryResp rebuilds a QueryResp holding
 * only the components and the abandon list.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 组件推荐升级响应参数封装类
 */
public class IPCQueryResp implements Parcelable {
    private QueryResp queryResp;
    public List<RemoteComponentInfo> components;
    public List<String> abandonList;
    public int code;

    /**
     * The order must match writeToParcel: components, then code, then the abandon list. A mismatch
     * would read the wrong field into each slot.
     */
    protected IPCQueryResp(Parcel in) {
        components = in.createTypedArrayList(RemoteComponentInfo.CREATOR);
        code = in.readInt();
        abandonList = in.createStringArrayList();
    }

    /**
     * Builds an empty response with empty lists and code -2.
     */
    public IPCQueryResp() {
        components = new ArrayList<>();
        abandonList = new ArrayList<>();
        code = -2;
    }

    public static final Creator<IPCQueryResp> CREATOR = new Creator<IPCQueryResp>() {
        @Override
        public IPCQueryResp createFromParcel(Parcel in) {
            return new IPCQueryResp(in);
        }

        @Override
        public IPCQueryResp[] newArray(int size) {
            return new IPCQueryResp[size];
        }
    };

    /**
     * Copies the component and abandon lists but leaves code at -2. The IPC delegate sets the real
     * code right after this constructor.
     */
    public IPCQueryResp(QueryResp queryResp){
        components = new ArrayList<>();
        abandonList = new ArrayList<>();
        code = -2;
        this.queryResp = queryResp;
        components = queryResp.getLatestComponents();
        abandonList = queryResp.getAbandonList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
        dest.writeInt(code);
        dest.writeStringList(abandonList);
    }

    /**
     * In the sending process, this returns the original QueryResp. After unparceling, it builds
     * one lazily from the two lists and caches it. The code is read from the public field, not
     * from this object.
     */
    public QueryResp getQueryResp() {
        if (queryResp == null) {
            queryResp = new QueryResp();
            queryResp.setLatestComponents(components);
            queryResp.setAbandonList(abandonList);
        }
        return queryResp;
    }
}
