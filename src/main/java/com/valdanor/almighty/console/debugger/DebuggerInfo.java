/*
 * Holds six boolean switches and passes them across processes as a Parcel, storing each switch as
 * one byte.
 */
package com.valdanor.almighty.console.debugger;

import android.os.Parcel;
import android.os.Parcelable;

public class DebuggerInfo implements Parcelable {

    private boolean flag1;
    private boolean flag2;
    private boolean flag3;
    private boolean flag4;
    private boolean flag5;
    private boolean flag6;

    public DebuggerInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes 1 for true and 0 for false, and the bytes go out from flag1 to flag6.
        // The parcel constructor must read them in that same order, or the values shift onto the
        // wrong fields.
        dest.writeByte(this.flag1 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flag2 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flag3 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flag4 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flag5 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flag6 ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    protected DebuggerInfo(Parcel in) {
        // Any nonzero byte reads back as true, so a written 1 restores true and a written 0
        // restores false.
        this.flag1 = in.readByte() != 0;
        this.flag2 = in.readByte() != 0;
        this.flag3 = in.readByte() != 0;
        this.flag4 = in.readByte() != 0;
        this.flag5 = in.readByte() != 0;
        this.flag6 = in.readByte() != 0;
    }
    public static final Creator<DebuggerInfo> CREATOR = new Creator<DebuggerInfo>() {
        @Override
        public DebuggerInfo createFromParcel(Parcel in) {
            return new DebuggerInfo(in);
        }

        @Override
        public DebuggerInfo[] newArray(int size) {
            return new DebuggerInfo[size];
        }
    };
}
