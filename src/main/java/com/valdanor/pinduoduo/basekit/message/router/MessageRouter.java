/*
 * Forwards a pooled message to the delegate's dispatch, and does nothing while no delegate is set.
 */
package com.valdanor.pinduoduo.basekit.message.router;

import com.valdanor.pinduoduo.basekit.message.pool.PooledMessage;

public class MessageRouter {
    private Router delegate;

    public void route(String name, PooledMessage pooledMessage, int targetType) {
        if (this.delegate != null) {
            this.delegate.dispatch(name, pooledMessage, targetType);
        }
    }
}
