/*
 * Reports pre-connect jobs: their outcome with an error value, and a protocol version for each
 * job.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectJob;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;

public interface PreConnectCallback {
    void onPreConnectResult(StPreConnectJob preConnectJob, int error);

    void onPreConnectProtocol(StPreConnectJob preConnectJob, TProtocolVersion protocolVersion);
}
