package com.valdanor.basiccomponent.titan.push;

/**
 * Receives the text pushes of the biz types it is registered for. Returns whether it took the
 * message.
 */
public interface ITitanPushHandler {
    boolean handleMessage(TitanPushMessage msg);
}
