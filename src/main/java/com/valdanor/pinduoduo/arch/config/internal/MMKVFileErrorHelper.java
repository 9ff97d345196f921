/*
 * Tracks which storage module ids have had file errors in an in-memory set and mirrors the set to
 * a JSON list in the app files directory so other processes share it. The constructor loads the
 * file and, on a pool thread, registers a receiver for an update broadcast. updateErrorInfo and
 * removeErrorInfo change the set, then schedule an IO task that writes the whole set under an
 * in-process write lock plus a cross-process file lock, and then broadcasts. A receiving process
 * other than the sender rereads the file and replaces its set. hasErrorInfo answers from memory
 * only.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.Defensor;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MMKVFileErrorHelper {

    private static final String TAG = "PinRC.MMKVFileErrorHelper";

    private static volatile MMKVFileErrorHelper instance;

    private static final String errorInfoFileName = "error_mmkv_file_info.json";

    public static final int ERROR_TYPE_NONE = 0;
    public static final int ERROR_TYPE_READ = 1;
    public static final int ERROR_TYPE_WRITE = 2;
    public static final int ERROR_TYPE_LOAD = 3;
    public static final int ERROR_TYPE_UNKNOWN = 4;
    public static final int ERROR_TYPE_OTHER = 4;

    /**
     * Holds the module ids marked as errored. Edits and serialization hold its monitor; update and
     * remove also check contains before taking the monitor and repeat the check inside it before
     * any change.
     */
    private final Set<String> errorModuleIds = new HashSet<>();
    /**
     * The read/write lock orders file reads in readErrorInfo against file writes from the IO task
     * within this process; FileLockHelper covers other processes.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private FileLockHelper writeErrorInfoHelper;
    private File filesDir;
    private File errorInfoFile;

    /**
     * Loading runs synchronously on the constructing thread, so the first getInstance call does
     * file IO. Broadcast registration is deferred to the thread pool.
     */
    private MMKVFileErrorHelper() {
        writeErrorInfoHelper = new FileLockHelper("write_error_info");
        filesDir = PddActivityThread.getApplication().getFilesDir();
        errorInfoFile = new File(filesDir, errorInfoFileName);
        loadErrorInfo();
        registerErrorBroadcast();

    }

    public static MMKVFileErrorHelper getInstance() {
        if (instance == null) {
            synchronized (MMKVFileErrorHelper.class){
                if (instance == null) {
                    instance = new MMKVFileErrorHelper();
                }
            }
        }
        return instance;
    }


    private void registerErrorBroadcast(){
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#asyncRegisterBroadcast", new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                // The action is the package name plus a fixed suffix, the same string
                // sendErrorUpdateBroadcast builds, and the sent intent is limited to this package.
                filter.addAction(PddActivityThread.currentPackageName() + ".mmkv_error_update");
                BroadcastUtils.registerBroadcast(new BroadcastReceiver(){
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String processName = intent.getStringExtra("send_broadcast_process_name");
                        // The sender puts its process name in the intent. Skipping our own
                        // broadcast avoids rereading a file this process just wrote.
                        boolean isSendBySelf = TextUtils.equals(processName, PddActivityThread.currentProcessName());
                        if(isSendBySelf) {
                            Logger.w(TAG, "registerBroadcast processName equal");
                            return;
                        }
                        Logger.i(TAG, "receive mmkv error update");
                        loadErrorInfo();

                    }
                }, filter);
            }
        });
    }
    private void loadErrorInfo() {
        readErrorInfo();
    }

    /**
     * A missing file leaves the set unchanged. IOExceptions are logged and swallowed, and the read
     * lock is released in finally either way.
     */
    private void readErrorInfo() {
        try {
            acquireReadLock();
            if (!Defensor.exists(errorInfoFile)) {
                Logger.w(TAG, "readErrorInfo mErrorInfoFile is not exist");
                return;
            }
            parseErrorInfo();
        } catch (IOException e) {
           Logger.e(TAG, "readErrorInfo exception: ", e);
        } finally {
            releaseReadLock();
        }
    }

    private void parseErrorInfo() throws IOException {
        byte[] bytes = MUtils.readFileBytes(errorInfoFile);
        String errorInfoStr = new String(bytes);
        Logger.i(TAG, "readErrorInfo errorInfoStr: " + errorInfoStr);
        // The file is parsed as a JSON string array. A null result leaves the set untouched; a
        // parsed list replaces it entirely rather than merging.
        Type setType = new TypeToken<List<String>>(){}.getType();
        List<String> errorInfo = GsonUtil.fromJson(errorInfoStr, setType);
        if(errorInfo != null) {
            synchronized (errorModuleIds) {
                errorModuleIds.clear();
                errorModuleIds.addAll(errorInfo);
            }
        }
    }

    /**
     * The first contains check returns early without the monitor, and the second repeats it under
     * the monitor before removing. The write is scheduled while the monitor is still held.
     */
    public void removeErrorInfo(String moduleId) {
        if(!errorModuleIds.contains(moduleId)) return;
        synchronized (errorModuleIds) {
            if(!errorModuleIds.contains(moduleId)) return;
            Logger.i(TAG, "removeErrorInfo: " + moduleId);
            errorModuleIds.remove(moduleId);
            persistErrorInfo(moduleId);
        }
    }

    private void persistErrorInfo(String moduleId) {
        writeErrorInfoAsync(moduleId);
    }

    private void sendErrorUpdateBroadcast() {
        String ERROR_UPDATE_ACTION = PddActivityThread.currentPackageName() + ".mmkv_error_update";
        Intent intent = new Intent();
        intent.putExtra("send_broadcast_process_name", PddActivityThread.currentProcessName());
        BroadcastUtils.sendBroadcast(intent.setAction(ERROR_UPDATE_ACTION).setPackage(PddActivityThread.currentPackageName()));
    }

    /**
     * Follows the same pattern as removeErrorInfo. The type is only logged, so the file keeps just
     * module ids.
     */
    public void updateErrorInfo(String moduleId, int type) {
        if (errorModuleIds.contains(moduleId)) return;
        Logger.i(TAG, "updateErrorInfo moduleId: " + moduleId + " errorType: " + type);
        synchronized (errorModuleIds) {
            if (errorModuleIds.contains(moduleId)) {
                return;
            }
            errorModuleIds.add(moduleId);
            persistErrorInfo(moduleId);
        }
    }

    /**
     * Takes the in-process write lock first, then the process file lock, and releases them in
     * reverse order in finally. moduleId only feeds the log line.
     */
    private void writeErrorInfoAsync(String moduleId) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#updateErrorInfo", new Runnable() {
            @Override
            public void run() {
                acquireWriteLock();
                writeErrorInfoHelper.createProcessLock();
                try {
                    writeErrorInfo(moduleId, null);
                } catch (IOException e) {
                    Logger.e(TAG, "writeErrorInfo exception: ", e);
                } finally {
                    writeErrorInfoHelper.releaseLock();
                    releaseWriteLock();
                }
            }
        });
    }

    private void releaseReadLock() {
        try {
            readLock.unlock();
        } catch (Exception e) {
            Logger.e(TAG, "unReadLock exception: ", e);
        }
    }

    private void releaseWriteLock() {
        try {
            writeLock.unlock();
        } catch (Exception e) {
            Logger.e(TAG, "unWriteLock exception: ", e);
        }
    }

    private void acquireReadLock() {
        try {
            readLock.lock();
        } catch (Exception e) {
            Logger.e(TAG, "readLock exception: ", e);
        }
    }

    private void acquireWriteLock() {
        try {
            writeLock.lock();
        } catch (Exception e) {
            Logger.e(TAG, "writeLock exception: ", e);
        }
    }

    /**
     * The JSON is the whole set at write time, so several ids scheduled in a row each persist the
     * latest set. The broadcast goes out only after the write call returns; the early returns for
     * null JSON or a null directory skip it.
     */
    private void writeErrorInfo(String moduleId, Pair<FileChannel, FileLock> fileChannelAndLockPair) throws IOException {
        String errorModuleInfoStr;
        synchronized (errorModuleIds) {
            errorModuleInfoStr = GsonUtil.toJson(errorModuleIds);
        }
        Logger.i(TAG, "writeErrorInfo errorModuleInfoStr: " + errorModuleInfoStr);
        if(null == errorModuleInfoStr) {
            Logger.w(TAG, "writeErrorInfo is null");
            writeErrorInfoHelper.releaseLock();
            return;
        }
        if (null == filesDir) {
            Logger.w(TAG, "writeErrorInfo file dir is null");
            writeErrorInfoHelper.releaseLock();
            return;
        }
        byte[] bytes = errorModuleInfoStr.getBytes();
        MUtils.writeFileSafely(bytes, filesDir.getAbsolutePath(), errorInfoFile.getName());
        Logger.i(TAG, "sendBroadcast update error info, moduleId: " + moduleId);
        sendErrorUpdateBroadcast();
    }

    public boolean hasErrorInfo(String moduleId) {
        return errorModuleIds.contains(moduleId);
    }

}
