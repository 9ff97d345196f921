package com.valdanor.basiccomponent.titan.push;

/**
 * Receives the pushes of the biz types it is registered for as raw bytes.
 */
public interface ITitanPushBinaryHandler {
    boolean handleMessage(TitanPushBinaryMessage msg);
}
