/*
 * Holds one native stack frame: an address offset, the library file name and an optional image
 * UUID, with Gson field names for serialization. equals and hashCode compare all three fields, so
 * frames can act as hash keys or be deduplicated. toString gives a compact hex offset and library
 * line.
 */
package com.valdanor.pinduoduo.apm.nleak.protocol;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class FrameInfo {

    /**
     * 调用栈地址
     */
    @SerializedName("offset")
    public long offset;

    /**
     * Native库的UUID
     */
    @SerializedName("imageUuid")
    public String imageUuid;

    /**
     * 构建的目标对象。文件名 libxxx.so
     */
    @SerializedName("objectName")
    public String objectName;

    public FrameInfo() {

    }

    public FrameInfo(long offset, String objectName) {
        this.offset = offset;
        this.objectName = objectName;
    }

    public FrameInfo(long offset, String imageUuid, String objectName) {
        this.offset = offset;
        this.imageUuid = imageUuid;
        this.objectName = objectName;
    }


    @Override
    public String toString() {
        // The offset prints as hex without a prefix, so offset 6699 with libfoo.so gives "1a2b
        // libfoo.so"; imageUuid is left out.
        return Long.toHexString(offset) + ' ' + objectName;
    }

    @Override
    public int hashCode() {
        int hash = Long.valueOf(offset).hashCode();
        // Null and empty strings both add 0 here, so they hash alike.
        hash = 31 * hash + (TextUtils.isEmpty(imageUuid) ? 0 : SafeCollections.safeHashCode(imageUuid));
        hash = 31 * hash + (TextUtils.isEmpty(objectName) ? 0 : SafeCollections.safeHashCode(objectName));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        FrameInfo other = (FrameInfo) obj;
        if (offset != other.offset) return false;
        if (!TextUtils.equals(imageUuid, other.imageUuid)) return false;
        if (!SafeCollections.safeEquals(objectName, other.objectName)) return false;
        return true;
    }
}
