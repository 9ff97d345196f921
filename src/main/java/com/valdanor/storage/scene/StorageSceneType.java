/*
 * Built-in scenes with fixed directory names; getSceneDir also uses OTHER as its fallback.
 */
package com.valdanor.storage.scene;

public enum  StorageSceneType implements StorageScene {
    STARTUP("start_up"),
    OTHER("other");
    
    private String dirName;

    StorageSceneType(String str) {
        this.dirName = str;
    }

    @Override
    public String getDirName() {
        return this.dirName;
    }
}
