/*
 * Describes an API request that is put together with a Builder and passed between processes as a
 * Parcelable. The constructor takes over the builder's fields. writeToParcel and the Parcel
 * constructor must keep the same field order, because the reader takes each value by position
 * alone. The body travels either as a plain byte array or inside an IPCBuffer, chosen by the
 * isUseIPCBuffer flag written just before it, and getBodyBytes hides which of the two is in use.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.TitanExperimentManager;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TitanApiRequest implements Parcelable {
    private static final String TAG = "TitanApiRequest";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String OCTET_STREAM = "application/octet-stream";

    final String url;
    final String method;
    final String sourceProcess;
    final String networkOptExpModelJson;
    final String shardKey;
    final String shardValue;
    final String shardBizUnit;
    final ArrayList<String> preLoadBizList;
    /**
     * Each header name maps to a list of values; Builder.headers copies those lists, while
     * Builder(TitanApiRequest) shares them.
     */
    final HashMap<String, ArrayList<String>> headers;
    final boolean waitLongLink;
    final boolean isUseIPCBuffer;
    /**
     * Not final because the body may sit here or in ipcBuffer: withIPCBuffer moves it into the
     * buffer and clears this array, and reading from a parcel fills only one of the two.
     */
    byte[] bodyBytes;
    IPCBuffer ipcBuffer;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getSourceProcess() {
        return sourceProcess;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    public byte[] getBodyBytes() {
        // Reads from the IPC buffer only when the flag is set and the buffer exists; otherwise it
        // returns bodyBytes, which stays null when no body was set.
        if (isUseIPCBuffer && ipcBuffer != null) {
            return ipcBuffer.getBytes();
        }
        return bodyBytes;
    }

    public boolean isWaitLongLink() {
        return waitLongLink;
    }

    public String getShardKey() {
        return shardKey;
    }

    public String getShardValue() {
        return shardValue;
    }

    public String getShardBizUnit() {
        return shardBizUnit;
    }

    public List<String> getPreLoadBizList() {
        return preLoadBizList;
    }

    public String getNetworkOptExpModelJson(){
        return networkOptExpModelJson;
    }

    public boolean isUseIPCBuffer() {
        return isUseIPCBuffer;
    }

    public static Builder with() {
        return new Builder();
    }

    /**
     * Takes over the builder's references, so the headers map and the pre-load list are shared,
     * and a later removeHeader on the same builder also changes the built request.
     */
    TitanApiRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        sourceProcess = builder.sourceProcess;
        networkOptExpModelJson = builder.networkOptExpModelJson;
        headers = builder.headers;
        bodyBytes = builder.bodyBytes;
        waitLongLink = builder.waitLongLink;
        shardKey = builder.shardKey;
        shardValue = builder.shardValue;
        shardBizUnit = builder.shardBizUnit;
        preLoadBizList = builder.preLoadBizList;
        isUseIPCBuffer = builder.useIPCBuffer;
        ipcBuffer = builder.ipcBuffer;
    }

    @Override
    public String toString() {
        return "TitanApiRequest{" +
                "url='" + this.url + '\'' +
                ", method='" + this.method + '\'' +
                ", sourceProcess='" +this.sourceProcess + '\'' +
                ", waitLongLink=" +this.waitLongLink +
                ", shardKey=" +this.shardKey +
                ", shardValue=" +this.shardValue +
                ", shardBizUnit=" +this.shardBizUnit +
                ", preLoadBizList=" +this.preLoadBizList +
                ", networkOptExpModelJson=" +this.networkOptExpModelJson +
                ", isUseIPCBuffer=" +this.isUseIPCBuffer +
                '}';
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change on one side must
     * be mirrored on the other.
     */
    protected TitanApiRequest(Parcel in) {
        url = in.readString();
        method = in.readString();
        sourceProcess = in.readString();
        networkOptExpModelJson = in.readString();
        shardKey = in.readString();
        shardValue = in.readString();
        shardBizUnit = in.readString();
        preLoadBizList = in.createStringArrayList();
        waitLongLink = (in.readInt() == 1);
        headers = in.readHashMap(HashMap.class.getClassLoader());
        // body length, written for compatibility and not needed here
        in.readInt();
        // The flag decides whether an IPCBuffer or a raw byte array follows, so only one of
        // ipcBuffer and bodyBytes is set here.
        isUseIPCBuffer = in.readByte() != 0;
        if (isUseIPCBuffer) {
            ipcBuffer = in.readParcelable(IPCBuffer.class.getClassLoader());
        } else {
            bodyBytes = in.createByteArray();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(method);
        dest.writeString(sourceProcess);
        dest.writeString(networkOptExpModelJson);
        dest.writeString(shardKey);
        dest.writeString(shardValue);
        dest.writeString(shardBizUnit);
        dest.writeStringList(preLoadBizList);
        dest.writeInt(waitLongLink ? 1 : 0);
        dest.writeMap(headers);
        // The length is written even when the body lives in the IPC buffer; bodyBytes is then null
        // and 0 is written. The reader reads this value and drops it.
        int bodyLen = bodyBytes != null ? bodyBytes.length : 0;
        dest.writeInt(bodyLen);
        dest.writeByte((byte) (isUseIPCBuffer ? 1 : 0));
        if (isUseIPCBuffer) {
            dest.writeParcelable(ipcBuffer, flags);
        } else {
            dest.writeByteArray(bodyBytes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator that Parcelable needs to rebuild requests on the receiving side.
     */
    public static final Creator<TitanApiRequest> CREATOR = new Creator<TitanApiRequest>() {
        @Override
        public TitanApiRequest createFromParcel(Parcel in) {
            return new TitanApiRequest(in);
        }

        @Override
        public TitanApiRequest[] newArray(int size) {
            return new TitanApiRequest[size];
        }
    };

    public static class Builder {
        String url;
        String method;
        String sourceProcess;
        String networkOptExpModelJson;
        String shardKey;
        String shardValue;
        String shardBizUnit;
        boolean useIPCBuffer;
        ArrayList<String> preLoadBizList;
        byte[] bodyBytes;
        HashMap<String, ArrayList<String>> headers;
        boolean waitLongLink;
        boolean multiset;
        IPCBuffer ipcBuffer;

        /**
         * The defaults give a GET with empty strings, an empty header map and an empty pre-load
         * list, but a null url and a null body.
         */
        public Builder() {
            this.sourceProcess = "";
            this.method = "GET";
            this.headers = new HashMap<>();
            this.waitLongLink = false;
            this.multiset = false;
            this.networkOptExpModelJson = "";
            this.shardKey = "";
            this.shardValue = "";
            this.shardBizUnit = "";
            this.preLoadBizList = new ArrayList<>();
        }

        /**
         * Shares the source request's maps, list and body array. The IPC buffer and its flag are
         * carried over as well.
         */
        Builder(TitanApiRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.sourceProcess = request.sourceProcess;
            this.networkOptExpModelJson = request.networkOptExpModelJson;
            this.shardKey = request.shardKey;
            this.shardValue = request.shardValue;
            this.shardBizUnit = request.shardBizUnit;
            this.preLoadBizList = request.preLoadBizList;
            this.waitLongLink = request.waitLongLink;
            this.bodyBytes = request.bodyBytes;
            this.headers = request.headers;
            this.useIPCBuffer = request.isUseIPCBuffer;
            this.ipcBuffer = request.ipcBuffer;
        }

        /**
         * An empty url is logged but still stored; nothing in the builder rejects it.
         */
        public Builder url(String url) {
            if (TextUtils.isEmpty(url)) {
                Logger2.e(TAG, "url is empty!");
            }
            this.url = url;
            return this;
        }

        public Builder sourceProcess(String sourceProcess) {
            this.sourceProcess = sourceProcess;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder headers(Map<String, List<String>> headers) {
            // Replaces any earlier headers with a fresh map of copied lists, skipping entries with
            // an empty or null name or a null list; for example {"A":[x], "":[y], "B":null} keeps
            // only A. A null map argument fails at keySet.
            HashMap<String, ArrayList<String>> map = new HashMap<>();
            for (String key : headers.keySet()) {
                List<String> value = SafeCollections.get(headers, key);
                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }
                SafeCollections.put(map, key, new ArrayList<>(value));
            }
            this.headers = map;
            return this;
        }

        /**
         * Removes the header from whatever map the builder holds, which after Builder(request) is
         * the source request's own map.
         */
        public Builder removeHeader(String removekey) {
            if (headers != null) {
                headers.remove(removekey);
            }
            return this;
        }

        public Builder waitLongLink(boolean isWaitLongLink) {
            this.waitLongLink = isWaitLongLink;
            return this;
        }

        public Builder multiset(boolean multiset) {
            this.multiset = multiset;
            return this;
        }

        public Builder networkOptExpModelJson(String networkOptExpModelJson){
            this.networkOptExpModelJson = networkOptExpModelJson;
            return this;
        }

        public Builder shardInfo(String shardKey, String shardValue, String shardBizUnit, ArrayList<String> preloadBizList) {
            this.shardKey = shardKey;
            this.shardValue = shardValue;
            this.shardBizUnit = shardBizUnit;
            this.preLoadBizList = preloadBizList;
            return this;
        }

        public Builder get() {
            this.method = "GET";
            return this;
        }

        /**
         * Switches to POST and turns an empty array into null, so a zero-length body is stored the
         * same as no body.
         */
        public Builder postBodyBytesArray(byte[] postBodyBytes) {
            this.method = "POST";
            this.bodyBytes = postBodyBytes;
            if (this.bodyBytes != null && this.bodyBytes.length == 0) {
                this.bodyBytes = null;
            }
            return this;
        }

        /**
         * An empty or null string still switches to POST but leaves any earlier body in place;
         * otherwise the string is encoded with the platform default charset.
         */
        public Builder post(String postBodyBytes) {
            this.method = "POST";
            if (!TextUtils.isEmpty(postBodyBytes)) {
                postBodyBytesArray(postBodyBytes.getBytes());
            }
            return this;
        }

        /**
         * The body and url must be set first; called earlier it changes nothing. After it runs,
         * bodyBytes is null and the body lives only in the buffer, whose threshold comes from
         * TitanExperimentManager.
         */
        public Builder withIPCBuffer() {
            if(bodyBytes != null && !TextUtils.isEmpty(url)){
                String path = UrlUtils.getPathFromUrl(url);
                // Drops the first slash and turns the others into underscores: the path
                // /api/user/info gives api_user_info and the buffer name req_api_user_info, while
                // a null path gives req_.
                String path2 = path != null ? path.replaceFirst("/", "").replaceAll("/", "_") : "";
                ipcBuffer = new IPCBuffer("req_" + path2, bodyBytes, TitanExperimentManager.getIPCBufferThresholdValue());
                useIPCBuffer = true;
                bodyBytes = null;
            }
            return this;
        }

        /**
         * An empty url is only logged; the request is built anyway.
         */
        public TitanApiRequest build() {
            if (TextUtils.isEmpty(url)) {
                Logger2.e(TAG, "url is empty when build!");
            }
            return new TitanApiRequest(this);
        }
    }
}
