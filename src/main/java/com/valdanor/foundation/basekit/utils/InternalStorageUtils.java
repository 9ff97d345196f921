/*
 * Resolves per-scene subdirectories under the app's internal files directory and creates each one
 * when it is asked for.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;

import java.io.File;

public class InternalStorageUtils {
    private static File getBaseDir(Context context) {
        // A null context falls back to the application object from PddActivityThread, so callers
        // may pass null.
        if (context == null) {
            PLog.i("InternalStorage", "context is null");
            context = PddActivityThread.getApplication();
            return context.getFilesDir();
        }
        return SafeUtils.getFilesDir(context);
    }

    public static File getDirForScene(StorageSceneType sceneType,Context context) {
        // sceneType must be non-null. An empty value maps to the OTHER directory, for example
        // <filesDir>/other. The File is returned whether or not ensureDir managed to create it.
        if (!TextUtils.isEmpty(sceneType.getValue())) {
            File file = new File(getBaseDir(context), sceneType.getValue());
            ensureDir(file);
            return file;
        }
        PLog.i("InternalStorage", "sceneType.getDir isEmpty");
        File file = new File(getBaseDir(context), StorageSceneType.OTHER.getValue());
        ensureDir(file);
        return file;
    }

    private static boolean ensureDir(File dir) {
        return SafeUtils.exists(dir) || dir.mkdirs();
    }
}
