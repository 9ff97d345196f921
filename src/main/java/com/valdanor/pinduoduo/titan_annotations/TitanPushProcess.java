package com.valdanor.pinduoduo.titan_annotations;

/**
 * Processes a push handler receives messages in; the names are what TitanPushHandlerCollection
 * stores.
 */
public enum TitanPushProcess {
    MAIN;

    public String getName() {
        return name();
    }
}
