/*
 * Empties a configured list of directories at most once per process, on a background IO thread.
 * clearCache checks the remote switch and the static cleared flag on the calling thread, then
 * queues removeDirSubFiles on the thread pool. That method reads the directory list, works out the
 * app's private data directory and deletes the contents of each listed directory under it.
 * onClearStart and onClearFinish only log around the run.
 */
package com.valdanor.foundation.basekit.cache;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.storage2.StorageAbUtil;
import com.valdanor.foundation.basekit.utils.FileDeleteUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;

public class CacheCleaner {
    private static final String CACHE_CLEAN_TAG = "storage.ClearCacheFileTask";

    /**
     * 单例
     */
    private static volatile CacheCleaner instance;

    private CacheCleaner() {
    }

    public static CacheCleaner getInstance() {
        if (instance == null) {
            synchronized (CacheCleaner.class) {
                if (instance == null) {
                    instance = new CacheCleaner();
                }
            }
        }
        return instance;
    }

    /**
     * 标识是否已经被清理过
     */
    private volatile static boolean cleared = false;

    /**
     * 开始清理缓存
     */
    public void clearCache() {
        if (!StorageAbUtil.isDoClearCache()) {
            return;
        }
        if (cleared) {
            PLog.i(CACHE_CLEAN_TAG, "hasClear");
            return;
        }
        // Set before the task is queued, so a second call returns at once even while the first
        // clean is still running, and a clean that throws is never retried.
        cleared = true;
        onClearStart();
        ThreadPool.getInstance().ioTask(ThreadBiz.Startup, "ClearCacheFileTask#doClear", new Runnable() {
            @Override
            public void run() {
                // Exceptions are logged and not rethrown, so a failed clean does not escape into
                // the startup pool; onClearFinish is then not reached.
                try {
                    removeDirSubFiles();
                } catch (Exception e) {
                    PLog.i(CACHE_CLEAN_TAG, Log.getStackTraceString(e));
                }
            }
        });
    }


    private void removeDirSubFiles() {
        List<String> deleteDirsSubFileWhiteList = StorageAbUtil.getDeleteDirsSubFileWhiteList();
        PLog.i(CACHE_CLEAN_TAG, "deleteDirsSubFileWhiteList: " + deleteDirsSubFileWhiteList);
        String pkgPath;
        // Before API 24 Context.getDataDir does not exist, so the data directory is taken as the
        // parent of the files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pkgPath = SafeCollections.getPath(PddActivityThread.currentApplication().getDataDir());
        } else {
            pkgPath = PddActivityThread.currentApplication().getFilesDir().getParent();
        }
        PLog.i(CACHE_CLEAN_TAG, "rmDirsSubFile pkgPath: " + pkgPath);
        Iterator iterator = SafeCollections.iterator(deleteDirsSubFileWhiteList);
        while (iterator.hasNext()) {
            String dir = (String) iterator.next();
            if (TextUtils.isEmpty(dir)) {
                PLog.i(CACHE_CLEAN_TAG, "rmDirsSubFile found illegal params, dir: " + dir);
                continue;
            }
            // When the data directory path is empty, nothing is deleted for any entry.
            if (!TextUtils.isEmpty(pkgPath)) {
                // An entry outside the data directory is skipped unless the remote flag, which
                // defaults to true, is turned off.
                if (!dir.startsWith(pkgPath) && AbTestManager.getBoolean("restrict_rm_only_internal_file_13402", true)) {
                    PLog.w(CACHE_CLEAN_TAG, "rmDirsSubFile found illegal params, dir: " + dir);
                    continue;
                }
                // Removes what is inside the directory; the boolean argument is passed as false
                // and the result is only logged.
                boolean ans = FileDeleteUtils.deleteDirContents(dir, false);
                PLog.i(CACHE_CLEAN_TAG, "rmHistoryPhotos, deleteDirectory ans: " + ans);
            }
        }
        onClearFinish();
    }

    public void onClearStart() {
        PLog.i(CACHE_CLEAN_TAG, "onClearCacheStart");
    }

    public void onClearFinish() {
        PLog.i(CACHE_CLEAN_TAG, "onClearCacheFinish");
    }
}
