/*
 * Carries the timing details of a long-link request: when it was sent, when the reply arrived, and
 * whether it went out through the Titan layer. It is parcelled as two longs followed by an int
 * flag.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class TitanDetailModel implements Parcelable {
    /**
     * The standard Creator methods delegate to the a overloads, which call the Parcel constructor
     * or allocate an array.
     */
    public static final Parcelable.Creator<TitanDetailModel> CREATOR =
            new Parcelable.Creator<TitanDetailModel>() {
                public TitanDetailModel a(Parcel parcel) {
                    return new TitanDetailModel(parcel);
                }

                public TitanDetailModel[] a(int size) {
                    return new TitanDetailModel[size];
                }

                public TitanDetailModel createFromParcel(Parcel parcel) {
                    return this.a(parcel);
                }

                public TitanDetailModel[] newArray(int size) {
                    return this.a(size);
                }
            };
    /**
     * 标志长连接发送成功的时间戳
     */
    long LL_send_ts = 0;

    /**
     * 从长连接收到回包的时间戳
     */
    long LL_resp_ts = 0;
    /**
     * 是否经过titan底层发送出去的
     */
    boolean hasSend = true;

    public TitanDetailModel(long LL_send_ts, long LL_resp_ts, boolean hasSend) {
        this.LL_send_ts = LL_send_ts;
        this.LL_resp_ts = LL_resp_ts;
        this.hasSend = hasSend;
    }


    /**
     * Reads the two timestamps and then the flag, in the order writeToParcel writes them. Only the
     * int value 1 restores hasSend as true.
     */
    protected TitanDetailModel(Parcel in) {
        this.LL_send_ts = in.readLong();
        this.LL_resp_ts = in.readLong();
        this.hasSend = in.readInt() == 1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.LL_send_ts);
        dest.writeLong(this.LL_resp_ts);
        // The boolean is written as an int, 1 or 0, rather than a byte, matching the readInt in
        // the Parcel constructor.
        dest.writeInt(this.hasSend ? 1 : 0);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TitanDetailModel{");
        sb.append("LL_send_ts=").append(LL_send_ts);
        sb.append(", LL_resp_ts=").append(LL_resp_ts);
        sb.append(", hasSend=").append(hasSend);
        sb.append('}');
        return sb.toString();
    }
}
