/*
 * Supplies the directory name that InternalStorage.getSceneDir uses under the files directory.
 */
package com.valdanor.storage.scene;

public interface StorageScene {
    String getDirName();
}
