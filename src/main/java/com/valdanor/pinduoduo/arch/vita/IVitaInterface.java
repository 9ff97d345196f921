/*
 * Contract for supplying request headers and an IVitaMMKV store for a given mmap ID.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.Map;

public interface IVitaInterface {
    Map<String, String> assembleRequestHeader();

    IVitaMMKV provideMmkv(String mmapID, boolean multiProcess, String providePath);
}
