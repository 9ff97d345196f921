package com.valdanor.abtest.pure;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PureAbTest {
    private static final Set<String> pureAbTestKeys = new CopyOnWriteArraySet<>();
    private static final File pureAbTestDir;

    static {
        // Path is filesDir/basic_support/pureAbTest.
        pureAbTestDir = new File(new File(PddActivityThread.getApplication().getFilesDir(), "basic_support"), "pureAbTest");
        try {
            File tempDir = pureAbTestDir;
            // A plain file at this path would stop mkdirs, so it is removed first.
            if (tempDir.isFile()) {
                SensitiveApiGuard.deleteFile(tempDir);
            }
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        } catch (Throwable th) {
            Logger.e("AbTestPure", "pureAbTest dir create failed", th);
        }
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // Recorded before hashing, so getKeys lists every non-empty key queried, even if md5
        // fails.
        pureAbTestKeys.add(key);

        String md5 = PureUtils.md5(key);
        if (TextUtils.isEmpty(md5)) {
            return defaultValue;
        }
        // The flag is on when a file named by the key's md5 exists in the directory
        File file = new File(pureAbTestDir, md5);
        // The default applies only to empty keys or a failed hash; a missing file returns false.
        return SafeCollections.exists(file) && file.isFile();
    }

    /**
     * 获取所有的 key
     */
    public static Set<String> getKeys() {
        // Returns a snapshot copy that callers may modify.
        return new HashSet<>(pureAbTestKeys);
    }

}
