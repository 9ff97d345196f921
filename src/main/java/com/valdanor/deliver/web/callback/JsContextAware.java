/*
 * Implementers may receive a JsBridgeContext; by default setContext ignores it.
 */
package com.valdanor.deliver.web.callback;

import com.valdanor.deliver.web.JsBridgeContext;

/**
 * Context for js.
 */
public interface JsContextAware {
    default void setContext(JsBridgeContext context) {

    }
}
