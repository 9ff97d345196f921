/*
 * Contract for persisting encrypted config bytes with their cv/cvv version, loading them back,
 * clearing them, and reading the stored version.
 */
package com.valdanor.pinduoduo.arch.config.storage;

import com.valdanor.pinduoduo.arch.config.bean.LocalConfigVer;

import java.io.IOException;

public interface LocalConfigStore {
    /**
     * @param encryptedData 加密后的data
     * @param iv            新的配置版本cv
     * @param cvv           新的配置版本cvv
     */
    void saveData(byte[] encryptedData, boolean isSuccess, String iv, String cvv) throws IOException;

    byte[] loadData(boolean isSuccess);

    boolean clear();

    LocalConfigVer getLocalVersion();
}
