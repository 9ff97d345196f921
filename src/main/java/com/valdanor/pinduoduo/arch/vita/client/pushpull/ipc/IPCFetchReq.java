/*
 * Carries a FetchReq between processes as a Parcelable. Only the component list is written to and
 * read from the parcel. In the sending process, getFetchReq returns the FetchReq it was built
 * from. On the receiving side, getFetchReq builds a new FetchReq that holds just the components.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.List;

/**
 * 组件更新请求参数封装类
 */
public class IPCFetchReq implements Parcelable  {
    private List<UpdateComp> components;
    private FetchReq fetchReq;

    /**
     * This constructor reads the single list that writeToParcel writes. It leaves fetchReq null,
     * so getFetchReq rebuilds one later.
     */
    protected IPCFetchReq(Parcel in) {
        components = in.createTypedArrayList(UpdateComp.CREATOR);
    }

    public static final Creator<IPCFetchReq> CREATOR = new Creator<IPCFetchReq>() {
        @Override
        public IPCFetchReq createFromParcel(Parcel in) {
            return new IPCFetchReq(in);
        }

        @Override
        public IPCFetchReq[] newArray(int size) {
            return new IPCFetchReq[size];
        }
    };

    /**
     * The list is taken from fetchReq itself. It replaces the empty list from the line above it.
     */
    public IPCFetchReq(FetchReq fetchReq) {
        components = new ArrayList<>();
        this.fetchReq = fetchReq;
        components = fetchReq.getComponents();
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
     * The FetchReq is built lazily on first call and cached. Later calls return the same object,
     * so changes made to it persist.
     */
    public FetchReq getFetchReq() {
        if (fetchReq == null) {
            fetchReq = new FetchReq();
            fetchReq.setComponents(components);
        }
        return fetchReq;
    }
}
