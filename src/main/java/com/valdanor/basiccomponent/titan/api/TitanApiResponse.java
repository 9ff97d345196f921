/*
 * Holds the result of a request in a form that can be passed across process boundaries as a
 * Parcelable. Callers fill a Builder and build() copies its fields into the response. The body is
 * held in one of two forms: an inline byte array, or an IPCBuffer once withIPCBuffer has been
 * called with body bytes set. The isUseIPCBuffer flag decides which form writeToParcel writes and
 * which one getBodyBytes reads. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.TitanExperimentManager;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 统一发送请求的返回类
 */
public final class TitanApiResponse implements Parcelable {

    private static final String TAG = "TitanApiResponse";

    /**
     * The standard createFromParcel and newArray delegate to the a overloads, which call the
     * Parcel constructor or allocate an array of the requested size.
     */
    public static final Parcelable.Creator<TitanApiResponse> CREATOR =
            new Parcelable.Creator<TitanApiResponse>() {
                public TitanApiResponse a(Parcel parcel) {
                    return new TitanApiResponse(parcel);
                }

                public TitanApiResponse[] a(int size) {
                    return new TitanApiResponse[size];
                }

                public TitanApiResponse createFromParcel(Parcel parcel) {
                    return this.a(parcel);
                }

                public TitanApiResponse[] newArray(int size) {
                    return this.a(size);
                }
            };

    /**
     * Status code; a Builder whose code is never set produces -1.
     */
    final int code;

    final String networkOptExpModelJson;

    final TitanDetailModel titanDetailModel;

    /**
     * HTTP Response Headers
     */
    final HashMap<String, ArrayList<String>> headers;
    /**
     * titan 请求是否经过了gzip压缩
     */
    boolean isGizpCompressed = false;

    /**
     * Defaults to true both here and in the Builder, so a response counts as valid unless
     * isValidResp(false) is called.
     */
    boolean isValidResp = true;

    //for api response bytes
    int bytesLength;
    byte[] bodyBytes;
    IPCBuffer ipcBuffer;
    /**
     * When true the payload lives in ipcBuffer and bodyBytes is null; when false only bodyBytes is
     * used.
     */
    boolean isUseIPCBuffer;


    /**
     * The flag byte read just before the branch decides whether the next item is a parcelable
     * IPCBuffer or a byte array. This must mirror the branch in writeToParcel, or every later read
     * is misaligned.
     */
    protected TitanApiResponse(Parcel in) {
        this.titanDetailModel = in.readParcelable(TitanDetailModel.class.getClassLoader());
        this.code = in.readInt();
        this.networkOptExpModelJson = in.readString();
        this.headers = in.readHashMap(HashMap.class.getClassLoader());
        this.isGizpCompressed = in.readByte() != 0;
        this.isValidResp = in.readByte() != 0;
        this.bytesLength = in.readInt();
        this.isUseIPCBuffer = in.readByte() != 0;
        if (this.isUseIPCBuffer) {
            this.ipcBuffer = in.readParcelable(IPCBuffer.class.getClassLoader());
        } else {
            this.bodyBytes = in.createByteArray();
        }
    }

    /**
     * Takes the builder's references as they are, so the headers map and body array are shared
     * with the builder, not copied.
     */
    TitanApiResponse(Builder builder) {
        this.titanDetailModel = builder.titanDetailModel;
        this.code = builder.code;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.isGizpCompressed = builder.isGizpCompressed;
        this.isValidResp = builder.isValidResp;
        this.bytesLength = builder.bytesLength;
        this.bodyBytes = builder.bodyBytes;
        this.ipcBuffer = builder.ipcBuffer;
        this.isUseIPCBuffer = builder.useIPCBuffer;
    }

    public TitanDetailModel getTitanDetailModel() {
        return titanDetailModel;
    }

    public int getCode() {
        return code;
    }

    public String getNetworkOptExpModelJson() {
        return networkOptExpModelJson;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    /**
     * Prefers the buffer's bytes when the flag is set and a buffer exists; otherwise returns the
     * inline array, which is null if no body was ever given.
     */
    public byte[] getBodyBytes() {
        if (isUseIPCBuffer && ipcBuffer != null) {
            return ipcBuffer.getBytes();
        } else {
            return bodyBytes;
        }
    }


    public static Builder with() {
        return new Builder();
    }

    /**
     * 请求返回码，如200
     */
    public int code() {
        return code;
    }

    /**
     * 返回码是否为2xx
     */
    public boolean isSuccessful() {
        // For example, 204 gives true, while 304 and the unset default of -1 both give false.
        return code >= 200 && code < 300;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format that the Parcel constructor reads back
        // field by field.
        dest.writeParcelable(this.titanDetailModel, flags);
        dest.writeInt(this.code);
        dest.writeString(this.networkOptExpModelJson);
        dest.writeMap(this.headers);
        dest.writeByte(this.isGizpCompressed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isValidResp ? (byte) 1 : (byte) 0);
        dest.writeInt(bytesLength);
        dest.writeByte(this.isUseIPCBuffer ? (byte) 1 : (byte) 0);
        // Only one body form is written, keyed by the flag byte written just before it.
        if (isUseIPCBuffer) {
            dest.writeParcelable(this.ipcBuffer, flags);
        } else {
            dest.writeByteArray(bodyBytes);
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TitanApiResponse{");
        sb.append("code=").append(code);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Defaults: code -1, an empty headers map, an empty experiment JSON string, valid response,
     * and an inline body.
     */
    public static class Builder {
        TitanDetailModel titanDetailModel;
        int code = -1;
        String networkOptExpModelJson;
        HashMap<String, ArrayList<String>> headers;
        boolean isGizpCompressed = false;
        boolean isValidResp = true;
        //for bytes
        int bytesLength;
        byte[] bodyBytes;
        IPCBuffer ipcBuffer;
        boolean useIPCBuffer = false;

        public Builder() {
            headers = new HashMap<>();
            networkOptExpModelJson = "";
        }

        /**
         * Copies references only, so the headers map held here is the same object as the source
         * response's map.
         */
        Builder(TitanApiResponse titanApiResponse) {
            this.titanDetailModel = titanApiResponse.titanDetailModel;
            this.code = titanApiResponse.code;
            this.networkOptExpModelJson = titanApiResponse.networkOptExpModelJson;
            this.headers = titanApiResponse.headers;
            this.isGizpCompressed = titanApiResponse.isGizpCompressed;
            this.isValidResp = titanApiResponse.isValidResp;
            this.bytesLength = titanApiResponse.bytesLength;
            this.bodyBytes = titanApiResponse.bodyBytes;
            this.ipcBuffer = titanApiResponse.ipcBuffer;
            this.useIPCBuffer = titanApiResponse.isUseIPCBuffer;
        }

        public Builder titanDetailModel(TitanDetailModel titanDetailModel) {
            this.titanDetailModel = titanDetailModel;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder networkOptExpModelJson(String networkOptExpModelJson) {
            this.networkOptExpModelJson = networkOptExpModelJson;
            return this;
        }

        public Builder isGizpCompressed(boolean isGizpCompressed) {
            this.isGizpCompressed = isGizpCompressed;
            return this;
        }


        /**
         * Builds a new map that skips null or empty keys and null lists, and copies each list so
         * later edits to the caller's map do not reach this builder. For example, {"a":[x],
         * "":[y], "b":null} becomes {"a":[x]}. A null argument keeps the current map.
         */
        public Builder headers(HashMap<String, ArrayList<String>> headers) {
            if (headers != null) {
                HashMap<String, ArrayList<String>> temp = new HashMap<>();
                for (String key : headers.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        ArrayList<String> list = SafeCollections.get(headers, key);
                        if (list != null) {
                            SafeCollections.put(temp, key, new ArrayList<String>(list));
                        }
                    }
                }
                this.headers = temp;
            }
            return this;
        }

        /**
         * Mutates whatever map the builder currently holds; after the copy constructor, that map
         * is the source response's own headers map.
         */
        public Builder removeHeader(String key) {
            headers.remove(key);
            return this;
        }

        /**
         * Keeps bytesLength in step with the array: a 512-byte body gives 512, and null gives 0.
         */
        public Builder bodyBytes(byte[] bodyBytes) {
            this.bodyBytes = bodyBytes;
            if (bodyBytes != null) {
                this.bytesLength = bodyBytes.length;
            } else {
                this.bytesLength = 0;
            }
            return this;
        }

        public Builder isValidResp(boolean isValidResp) {
            this.isValidResp = isValidResp;
            return this;
        }

        /**
         * Does nothing unless bodyBytes and url are both set, so call it after bodyBytes(...). The
         * buffer name is taken from the URL path: "/api/user/info" drops its first slash, the rest
         * become underscores, and the name is "resp_api_user_info". A null path gives just
         * "resp_". bodyBytes is then cleared so the buffer is the only holder of the payload.
         */
        public Builder withIPCBuffer(String url) {
            if (this.bodyBytes != null && url != null) {
                String path = UrlUtils.getPathFromUrl(url);
                if (path != null) {
                    path = path.replaceFirst("/", "").replaceAll("/", "_");
                } else {
                    path = "";
                }
                ipcBuffer = new IPCBuffer("resp_" + path, bodyBytes, TitanExperimentManager.getIPCBufferThresholdValue());
                useIPCBuffer = true;
                bodyBytes = null;
            }
            return this;
        }


        public TitanApiResponse build() {
            return new TitanApiResponse(this);
        }
    }
}
