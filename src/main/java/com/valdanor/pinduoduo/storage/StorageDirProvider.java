package com.valdanor.pinduoduo.storage;

import android.content.Context;

import java.io.File;

/**
 * Gives each StorageType its own subdirectory under the app's internal files or cache directory
 * for a Context.
 */
public interface StorageDirProvider {
    /**
     * Get files dir , usually as /context/files/${type}
     *
     * @param context Context
     * @param type    {@link StorageType}
     * @return dir
     */
    File getFilesDir(Context context, StorageType type);

    /**
     * Get cache dir , usually as /context/cache/${type}
     *
     * @param context Context
     * @param type    {@link StorageType}
     * @return dir
     */
    File getCacheDir(Context context, StorageType type);
}
