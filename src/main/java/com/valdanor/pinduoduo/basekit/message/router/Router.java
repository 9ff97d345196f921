package com.valdanor.pinduoduo.basekit.message.router;

import com.valdanor.pinduoduo.basekit.message.pool.PooledMessage;

/**
 * Delivers a named message to the receiver held by pooledMessage.
 */
public interface Router {
    void dispatch(String name, PooledMessage pooledMessage, int targetType);
}
