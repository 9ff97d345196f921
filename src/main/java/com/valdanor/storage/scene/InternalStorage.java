/*
 * Resolves a per-scene directory under the app's internal files directory and creates it if it is
 * missing. A null or unnamed scene falls back to the OTHER directory; for example, STARTUP
 * resolves to filesDir/start_up and null to filesDir/other.
 */
package com.valdanor.storage.scene;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;

public class InternalStorage {
    /**
     * A null context falls back to the application object from PddActivityThread.
     */
    private static File resolveBaseDir(Context context) {
        if (context == null) {
            PLog.i("InternalStorage", "context is null");
            return PddActivityThread.getApplication().getFilesDir();
        }
        return SafeCollections.getFilesDir(context);
    }

    private static boolean ensureDir(File file) {
        // mkdirs also creates missing parent directories and returns false if creation fails.
        return SafeCollections.exists(file) || file.mkdirs();
    }

    public static File getSceneDir(StorageScene storageScene, Context context) {
        if (storageScene != null && !TextUtils.isEmpty(storageScene.getDirName())) {
            File file = new File(resolveBaseDir(context), storageScene.getDirName());
            ensureDir(file);
            return file;
        }
        PLog.i("InternalStorage", "sceneType is null or sceneType.getDir isEmpty");
        File fallbackFile = new File(resolveBaseDir(context), StorageSceneType.OTHER.getDirName());
        ensureDir(fallbackFile);
        return fallbackFile;
    }
}
