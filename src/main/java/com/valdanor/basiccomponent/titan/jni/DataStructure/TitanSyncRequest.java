package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * A sync request handed to native's DoTitanSync.
 */
public class TitanSyncRequest {
}
