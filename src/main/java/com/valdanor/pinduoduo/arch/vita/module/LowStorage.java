/*
 * Declares a storage-sufficiency check and a low-storage cleanup trigger.
 */
package com.valdanor.pinduoduo.arch.vita.module;

public interface LowStorage {

    boolean checkStorageEnough();

    void invokeLowStorageClean();
}
