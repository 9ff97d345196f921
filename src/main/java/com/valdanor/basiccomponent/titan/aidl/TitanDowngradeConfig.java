package com.valdanor.basiccomponent.titan.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Which long-link uses are downgraded: the whole session, and tasks by key.
 */
public class TitanDowngradeConfig implements Parcelable {
    public boolean isSessionDowngrade;
    public HashMap<String, Boolean> taskDowngradeConfig;

    public TitanDowngradeConfig(boolean isSessionDowngrade, HashMap<String, Boolean> taskDowngradeConfig) {
        this.isSessionDowngrade = isSessionDowngrade;
        this.taskDowngradeConfig = taskDowngradeConfig;
    }

    @SuppressWarnings("unchecked")
    protected TitanDowngradeConfig(Parcel in) {
        isSessionDowngrade = in.readInt() != 0;
        taskDowngradeConfig = in.readHashMap(TitanDowngradeConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isSessionDowngrade ? 1 : 0);
        dest.writeMap(taskDowngradeConfig);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TitanDowngradeConfig> CREATOR = new Creator<TitanDowngradeConfig>() {
        @Override
        public TitanDowngradeConfig createFromParcel(Parcel in) {
            return new TitanDowngradeConfig(in);
        }

        @Override
        public TitanDowngradeConfig[] newArray(int size) {
            return new TitanDowngradeConfig[size];
        }
    };

    @Override
    public String toString() {
        return "TitanDowngradeConfig{isSessionDowngrade=" + isSessionDowngrade + ", taskDowngradeConfig=" + taskDowngradeConfig + '}';
    }
}
