package com.valdanor.basiccomponent.titan.multicast;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;

/**
 * Receives the messages of the multicast groups of the biz types it is registered for.
 */
public interface ITitanMulticastHandler {
    boolean handleMessage(TitanMulticastMsg msg);
}
