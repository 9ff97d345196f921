/*
 * Holds descriptive data about an app package and moves it across processes as a Parcel. It writes
 * and reads its ten fields in a single fixed order.
 */
package com.valdanor.almighty.pkg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class PkgInfo implements Parcelable {

    private String packageName;
    private String appName;
    private int versionCode;
    private int buildNumber;
    private long installTime;
    private String signature;
    private int uid;
    private Map<String, String> extras;
    /**
     * Defaults to true for the no-argument constructor; the parcel constructor overwrites it with
     * the transmitted value.
     */
    private boolean enabled = true;
    private boolean debuggable;

    public PkgInfo() {
    }

    protected PkgInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        versionCode = in.readInt();
        buildNumber = in.readInt();
        installTime = in.readLong();
        signature = in.readString();
        uid = in.readInt();
        // Rebuilds the map with this class's loader. readHashMap returns a HashMap, so extras
        // arrives as that type whatever Map was written.
        extras = in.readHashMap(getClass().getClassLoader());
        enabled = in.readByte() != 0;
        debuggable = in.readByte() != 0;
    }

    public static final Creator<PkgInfo> CREATOR = new Creator<PkgInfo>() {
        @Override
        public PkgInfo createFromParcel(Parcel in) {
            return new PkgInfo(in);
        }

        @Override
        public PkgInfo[] newArray(int size){
            return new PkgInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the parcel constructor exactly. A new field has to go in at the
        // same position in both methods, or every later read is misaligned.
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeInt(versionCode);
        dest.writeInt(buildNumber);
        dest.writeLong(installTime);
        dest.writeString(signature);
        dest.writeInt(uid);
        dest.writeMap(extras);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (debuggable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
