/*
 * Each constant carries the subdirectory name that InternalStorageUtils.getDirForScene creates
 * under the internal files directory.
 */
package com.valdanor.foundation.basekit.utils;

public enum StorageSceneType {
    WEB_RECORD_VIDEO("compress_video"),

    PHOTOS("photos"),
    OTHER("other");

    private String value;


    StorageSceneType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
