package com.valdanor.pinduoduo.oaid.interfaces.mmkv;

/**
 * Opens key-value modules for the OAID module; a permanent one is shared by all processes.
 */
public interface IMMKVCompat {
    IMMKV module(String prefix, boolean permanent);
}
