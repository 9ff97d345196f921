/*
 * Carries a QueryReq between processes as a Parcelable. Only the component list crosses the
 * parcel. In the sending process, getQueryReq returns the original QueryReq. On the receiving
 * side, it builds a new QueryReq with just those components, without indices or virtual versions.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.List;

/**
 * 组件推荐升级请求参数封装类。
 */
public class IPCQueryReq implements Parcelable {
    private List<UpdateComp> components;
    private QueryReq queryReq;

    /**
     * This constructor reads the single list that writeToParcel writes. It leaves queryReq null,
     * so getQueryReq rebuilds one later.
     */
    protected IPCQueryReq(Parcel in) {
        components = in.createTypedArrayList(UpdateComp.CREATOR);
    }

    public static final Creator<IPCQueryReq> CREATOR = new Creator<IPCQueryReq>() {
        @Override
        public IPCQueryReq createFromParcel(Parcel in) {
            return new IPCQueryReq(in);
        }

        @Override
        public IPCQueryReq[] newArray(int size) {
            return new IPCQueryReq[size];
        }
    };

    /**
     * The list is taken from queryReq itself. It replaces the empty list from the line above it.
     */
    public IPCQueryReq(QueryReq queryReq) {
        components = new ArrayList<>();
        this.queryReq = queryReq;
        components = queryReq.getComponents();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
    }

    public List<UpdateComp> getComponents() {
        return components;
    }

    /**
     * The QueryReq is built lazily on first call and cached. Later calls return the same object,
     * so changes made to it persist.
     */
    public QueryReq getQueryReq() {
        if (queryReq == null) {
            queryReq = new QueryReq();
            queryReq.setComponents(components);
        }
        return queryReq;
    }
}
