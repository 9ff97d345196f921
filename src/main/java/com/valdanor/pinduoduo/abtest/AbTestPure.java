/*
 * Keeps a marker directory under the application's files directory and answers whether an
 * experiment key has a marker file in it. The directory is resolved and created once, when the
 * class loads. Lookups only test whether a file exists; nothing here creates or removes markers.
 */
package com.valdanor.pinduoduo.abtest;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AbTestPure {

    /**
     * Built from the application object during class initialization, so the application must be
     * available before this class is first used.
     */
    private static final File pureAbDir = new File(new File(
            PddActivityThread.getApplication().getFilesDir(),
            "basic_support"),
            "pureAbTest");

    static {
        try {
            // A plain file at this path would make mkdirs fail, so it is deleted first.
            if (pureAbDir.isFile()) {
                SensitiveApiGuard.deleteFile(pureAbDir);
            }
            if (!pureAbDir.exists()) {
                pureAbDir.mkdirs();
            }
        } catch (Throwable t) {
            // Failures are only logged, and later lookups then find no marker file.
            Logger2.e("PinRC.AbTestPure", "pureAbTest dir create failed", t);
        }
    }

    /**
     * 实验 key 是否被标记为纯 AbTest（以 key 的哈希值为文件名的标记文件是否存在）
     *
     * @param groupKey 实验标识 key
     */
    public static boolean isPureAbTest(String groupKey) {
        if (TextUtils.isEmpty(groupKey)) {
            Logger2.e("PinRC.AbTestPure", "key is empty");
            return false;
        }
        // The marker name is the decimal string of the key's hash, so keys with the same hash
        // share one marker.
        return new File(pureAbDir, String.valueOf(SafeCollections.hashCode(groupKey))).isFile();
    }

    /**
     * 当前始终返回空集合
     */
    public static Set<String> getKeys() {
        return new HashSet<>();
    }
}
