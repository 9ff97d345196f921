package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * The long-link hosts handed to native in one call.
 */
public class NetworkConfig {
    public HostNetConfig[] hostNetConfigs;

    public NetworkConfig(HostNetConfig[] hostNetConfigs) {
        this.hostNetConfigs = hostNetConfigs;
    }
}
