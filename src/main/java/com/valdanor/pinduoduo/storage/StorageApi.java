package com.valdanor.pinduoduo.storage;

import java.io.File;

/**
 * <p>
 * 该接口提供按 StorageType 获取 Context.getFilesDir 和 Context.getCacheDir 下子目录的方法，以及删除目录的方法。
 *
 * @see StorageType
 */
public interface StorageApi extends StorageDirProvider {
    /**
     * Delete the given dir.
     */
    boolean checkDir(File dir, String dirName);

    /**
     * Delete the given dir together with everything inside it.
     */
    boolean clearDir(File dir, String dirName);
}
