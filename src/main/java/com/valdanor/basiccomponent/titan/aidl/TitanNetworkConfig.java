package com.valdanor.basiccomponent.titan.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The long-link setup a process hands to the titan service. It crosses processes as its JSON
 * form, which equals also compares.
 */
public class TitanNetworkConfig implements Parcelable {
    public HostNetConfig[] hostNetConfigs;
    public StNovaSetupConfig stNovaSetupConfig;
    public String[] longLinkEnableHosts;
    public String multicastHttpSyncUrl;
    public HashMap<Integer, StHeartbeatConfig> heartbeatIntervaleMaps = new HashMap<>();
    private int appId;
    private boolean forceIpv6;

    public TitanNetworkConfig(HostNetConfig[] hostNetConfigs, StNovaSetupConfig stNovaSetupConfig, String[] longLinkEnableHosts,
                              String multicastHttpSyncUrl, int appId, HeartBeatConfig heartBeatConfig) {
        this.hostNetConfigs = hostNetConfigs;
        this.stNovaSetupConfig = stNovaSetupConfig;
        this.longLinkEnableHosts = longLinkEnableHosts;
        this.multicastHttpSyncUrl = multicastHttpSyncUrl;
        this.appId = appId;
        if (heartBeatConfig != null) {
            heartbeatIntervaleMaps.put(TitanLogic.MAIN_LONG_LINK_TYPE,
                    new StHeartbeatConfig(heartBeatConfig.foregroundInterval, heartBeatConfig.backgroundInterval));
        }
    }

    public int getAppId() {
        return appId;
    }

    public boolean getForceIpv6() {
        return forceIpv6;
    }

    /**
     * True when the service cannot start from this config: no long-link host is given.
     */
    public boolean checkIsNull() {
        return hostNetConfigs == null || hostNetConfigs.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TitanNetworkConfig)) return false;
        Gson gson = new Gson();
        return gson.toJson(this).equals(gson.toJson(o));
    }

    @Override
    public int hashCode() {
        return new Gson().toJson(this).hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TitanNetworkConfig> CREATOR = new Creator<TitanNetworkConfig>() {
        @Override
        public TitanNetworkConfig createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), TitanNetworkConfig.class);
        }

        @Override
        public TitanNetworkConfig[] newArray(int size) {
            return new TitanNetworkConfig[size];
        }
    };

    @Override
    public String toString() {
        return "TitanNetworkConfig{hostNetConfigs=" + Arrays.toString(hostNetConfigs) + ", longLinkEnableHosts="
                + Arrays.toString(longLinkEnableHosts) + ", appId=" + appId + ", heartbeat=" + heartbeatIntervaleMaps + '}';
    }
}
