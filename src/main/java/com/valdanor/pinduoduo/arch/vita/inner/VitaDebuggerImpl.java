/*
 * Lets a developer side-load component packages from a scanned code, and makes Vita resolve those
 * components from a private debug folder instead of their normal install. setScanResult parses the
 * scan, downloads it with QuickCall and unzips it under debuggerDir. The entry is recorded in
 * interceptedComps, which is mirrored as JSON in an MMKV store. Lookups such as intercept and
 * getComponentDir answer from that list only while the debugger is enabled. Network, unzip and
 * delete work runs on pool threads, toasts go to the UI thread, and changes end in
 * notifyInterceptChanged, which reloads the list from storage before telling listeners.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestReader;
import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;


public class VitaDebuggerImpl implements IVitaDebugger {

    private static final String TAG = "Vita.VitaDebugger";
    private static final String DEBUGGER_FOLDER_NAME = "vita_debugger_folder";
    private static final String KEY_INTERCEPT_COMPONENTS_FIELD = "KEY_INTERCEPT_COMPONENTS";
    private static final String MANIFEST_SUFFIX = ".manifest";

    /**
     * Created on first use by getMmkv; it holds the JSON copy of interceptedComps under
     * KEY_INTERCEPT_COMPONENTS_FIELD.
     */
    private IVitaMMKV mmkv;
    private final File debuggerDir = new File(PddActivityThread.currentApplication().getFilesDir(), DEBUGGER_FOLDER_NAME);
    /**
     * Copy-on-write because it is read and changed from the UI thread, io tasks and network
     * callbacks; persistComp keeps at most one entry per componentId when adding.
     */
    private final List<ScanCompInfo> interceptedComps = new CopyOnWriteArrayList<>();
    private final List<InterceptCompChangedListener> interceptListeners = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a change made on one thread is seen by lookups and io tasks running on
     * others.
     */
    private volatile boolean enabled;

    private IVitaMMKV getMmkv() {
        if (mmkv == null) {
            mmkv = VitaContext.getVitaProvider().provideMmkv("vita-debugger", true, null);
        }
        return mmkv;
    }

    @Override
    public void enable(boolean enabled) {
        this.enabled = enabled;
        if (this.enabled) {
            loadInterceptedComps();
        } else {
            interceptedComps.clear();
        }
        notifyInterceptChanged();
    }

    @Override
    public boolean isEnable() {
        return enabled;
    }

    @Override
    public void setScanResult(String string, IScanListener scanListener, IDownloadingListener downloadingListener) {
        if (!enabled) {
            showMessage("请打开Vita调试开关");
            return;
        }

        if (!isVitaReady()) {
            return;
        }

        final ScanCompInfo scanInfo = GsonUtil2.fromJson(string, ScanCompInfo.class);
        if (scanInfo == null || !scanInfo.isValid()) {
            Logger2.e(TAG, "scan result is invalid. %s", string);
            return;
        }

        // getCompDir resolves dirName against debuggerDir, so a name like "../x" or "." would
        // leave or equal that folder; isInsideDir rejects both, which keeps later deletes inside
        // debuggerDir.
        if (scanInfo.dirName == null || !isInsideDir(debuggerDir, getCompDir(scanInfo))) {
            Logger2.e(TAG, "scan result dirName is invalid. %s", string);
            return;
        }

        // This scan time is what getCompInstallTime reports once the component is persisted.
        scanInfo.setCompInstallTime(System.currentTimeMillis());
        ScanCompInfo existingInfo = findComp(scanInfo);
        if (existingInfo == null) {
            //这个组件没有被调试过
            startDownload(scanInfo, scanListener, downloadingListener);
            return;
        }

        if (existingInfo.equals(scanInfo)) {
            //这个组件已经调试过了，并且scan内容没有变化，则直接复用之前的文件
            Logger2.i(TAG, "already downloaded before, no need to download again");
            if (scanListener != null) {
                notifyPrepared(scanListener);
            }
            return;
        }

        //这个组件已经被调试过了，并且现在scan的是新内容，则需要清理掉之前的文件，然后再重新下载
        Logger2.i(TAG, "delete local out-of-date component. %s", existingInfo);
        // Removal and re-download wait for the io-thread delete to report back; on failure the old
        // entry stays both in the list and in storage.
        clearCompFiles(existingInfo, new IClearListener() {
            @Override
            public void onCleared(boolean success) {
                if (success) {
                    interceptedComps.remove(existingInfo);
                    // The list is written back in full, so storage matches memory before
                    // notifyInterceptChanged reloads from it.
                    getMmkv().putString(KEY_INTERCEPT_COMPONENTS_FIELD, GsonUtil2.toJson(interceptedComps)).commit();
                    startDownload(scanInfo, scanListener, downloadingListener);
                    notifyInterceptChanged();
                } else {
                    showMessage("清理旧组件包失败");
                }
            }
        });
    }

    /**
     * downloadingListener is told on an io task and the manager is told an update began before the
     * URL check, so a null fullUrl stops here with no completion or failure message.
     */
    private void startDownload(final ScanCompInfo scanInfo, final IScanListener scanListener, IDownloadingListener downloadingListener) {
        showMessage("开始下载扫码组件包. " + scanInfo.componentId);
        notifyDownloading(downloadingListener);
        Set<String> compSet = new HashSet<>();
        compSet.add(scanInfo.componentId);
        ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(compSet);
        if (scanInfo.fullUrl == null) {
            Logger2.d(TAG, "fullUrl is null!");
            return;
        }
        // The callback runs off the caller's thread; only a successful response reaches
        // unzipComponent, and every other outcome just shows a message.
        QuickCall.ofSDK(scanInfo.fullUrl)
                .build()
                .enqueue(new QuickCall.Callback<com.valdanor.pinduoduo.arch.quickcall.Response>() {
                    @Override
                    public void onResponse(Response<com.valdanor.pinduoduo.arch.quickcall.Response> response) {
                        if (!response.isSuccessful()) {
                            showMessage("Network Error: " + response.errorBody());
                            return;
                        }
                        unzipComponent(response.rawResponse(), scanInfo, scanListener);
                    }

                    @Override
                    public void onFailure(IOException ex) {
                        showMessage("Network Error: " + ex.getMessage());
                    }
                });
    }

    /**
     * The whole body is read into memory and unzipped into the component's folder. Only after
     * extraction succeeds is the entry persisted, the scan listener told and the manager told the
     * component was updated. Any exception skips those steps and shows a failure, and the zip
     * stream is closed in finally either way.
     */
    private void unzipComponent(okhttp3.Response body, ScanCompInfo scanInfo, IScanListener scanListener) {
        ZipInputStream zipIns = null;
        try {
            byte[] zipData = body.body().bytes();
            zipIns = new ZipInputStream(new ByteArrayInputStream(zipData));
            VitaUtils.extractZip(zipIns, getCompDir(scanInfo).getAbsolutePath());
            persistComp(scanInfo);
            if (scanListener != null) {
                notifyPrepared(scanListener);
            }
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompUpdated(scanInfo.componentId);

            Logger2.i(TAG, "scan component success. %s", scanInfo);
            showMessage("组件包扫码成功. " + scanInfo.componentId);
        } catch (Exception ex) {
            showMessage("组件包扫码失败." + SafeCollections.getMessage(ex));
        } finally {
            VitaUtils.closeQuietly(zipIns);
        }
    }

    /**
     * Unlike the prepared and cleared callbacks, onDownloading runs on an io pool thread rather
     * than on the UI thread.
     */
    private void notifyDownloading(final IDownloadingListener listener) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDebugger#invokeOnDownloading", new Runnable() {
            @Override
            public void run() {
                listener.onDownloading();
            }
        });
    }

    private void notifyPrepared(final IScanListener listener) {
        ThreadPool.getInstance().uiTask(ThreadBiz.BS, "VitaDebugger#invokeOnPrepared", new Runnable() {
            @Override
            public void run() {
                listener.onPrepared();
            }
        });
    }

    /**
     * A null listener is a no-op here, so callers can pass one through without checking it.
     */
    private void notifyCleared(final boolean success, final IClearListener listener) {
        if (listener == null) {
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.BS, "VitaDebugger#invokeOnCleared", new Runnable() {
            @Override
            public void run() {
                listener.onCleared(success);
            }
        });
    }

    /**
     * Replaces any entry with the same componentId, then writes the whole list as JSON with a
     * blocking commit before listeners hear of it.
     */
    private void persistComp(ScanCompInfo newInfo) {
        //Remove duplicate items
        ScanCompInfo existInfo = findComp(newInfo);
        if (existInfo != null) {
            interceptedComps.remove(existInfo);
        }

        interceptedComps.add(newInfo);
        String json = GsonUtil2.toJson(interceptedComps);
        getMmkv().putString(KEY_INTERCEPT_COMPONENTS_FIELD, json).commit();
        notifyInterceptChanged();
    }

    /**
     * A missing or empty key leaves the list as it is; if parsing fails after the clear, the list
     * stays empty and the error is only logged.
     */
    private void loadInterceptedComps() {
        String json = getMmkv().getString(KEY_INTERCEPT_COMPONENTS_FIELD, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                interceptedComps.clear();
                interceptedComps.addAll(JSONFormatUtils.fromJson2List(json, ScanCompInfo.class));
            } catch (Exception ex) {
                Logger2.e(TAG, "updateIntercepted json parse fail. %s", SafeCollections.getMessage(ex));
            }
        }
    }

    /**
     * Every message is also logged at error level, success messages included.
     */
    private void showMessage(final String message) {
        ThreadPool.getInstance().uiTask(ThreadBiz.BS, "VitaDebugger#toast", new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PddActivityThread.currentApplication().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        Logger2.e(TAG, message);
    }

    private ScanCompInfo findComp(final ScanCompInfo info) {
        return findComp(info.componentId);
    }

    /**
     * Linear scan that skips null entries and entries without an id, and returns the first match
     * or null.
     */
    private ScanCompInfo findComp(String componentId) {
        Iterator iterator = SafeCollections.iterator(interceptedComps);
        while (iterator.hasNext()) {
            ScanCompInfo item = (ScanCompInfo) iterator.next();
            if (item == null)
                continue;
            if (item.componentId == null)
                continue;
            if (SafeCollections.equals(item.componentId, componentId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void clear(String componentId, final IClearListener listener) {
        if (!enabled) {
            return;
        }

        if (componentId == null) {
            showMessage("开始清理所有扫码组件包");
            getMmkv().remove(KEY_INTERCEPT_COMPONENTS_FIELD).commit();
            clearAllComps(listener);
        } else {
            showMessage("开始清理组件包." + componentId);
            final ScanCompInfo existInfo = findComp(componentId);
            if (existInfo == null) {
                showMessage("清理成功." + componentId);
                notifyCleared(true, listener);
                return;
            }
            //持久化存储同步更新
            interceptedComps.remove(existInfo);
            String json = GsonUtil2.toJson(interceptedComps);
            getMmkv().putString(KEY_INTERCEPT_COMPONENTS_FIELD, json).commit();
            clearCompFiles(existInfo, listener);
            notifyInterceptChanged();
        }
    }

    private void clearAllComps(final IClearListener clearListener) {
        // With nothing tracked it returns without calling clearListener at all.
        if (interceptedComps == null || SafeCollections.size(interceptedComps) <= 0) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDebugger#clearAllComp", new Runnable() {
            @Override
            public void run() {
                // Each component folder is deleted recursively, and the list is cleared only
                // afterwards. The success toast is shown only when a listener was passed. The
                // reload that follows finds the storage key already removed by clear, so the list
                // stays empty.
                Iterator iterator = SafeCollections.iterator(interceptedComps);
                while (iterator.hasNext()) {
                    ScanCompInfo item = (ScanCompInfo) iterator.next();
                    if (item == null)
                        continue;
                    VitaUtils.deleteFilesRecursively(getCompDir(item));
                }
                interceptedComps.clear();
                if (clearListener != null) {
                    notifyCleared(true, clearListener);
                    showMessage("清理成功");
                }
                notifyInterceptChanged();
            }
        });
    }

    /**
     * Deletes what the component's manifest lists rather than the whole folder: first the manifest
     * file itself, then each listed path that stays inside the folder. A manifest with no entries
     * counts as success, and an exception while reading or deleting leaves the result false.
     */
    private void clearCompFiles(ScanCompInfo compInfo, IClearListener clearListener) {
        final ScanCompInfo info = compInfo;
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDebugger#clearCompFiles", new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                Logger2.i(TAG, "start to clear comp: %s", info.componentId);
                File manifestFile = new File(getCompDir(info), info.componentId + MANIFEST_SUFFIX);
                try {
                    Set<String> keepFiles = ManifestReader.readKeep(manifestFile, info.componentId, String.valueOf(Integer.MAX_VALUE));
                    boolean success = true;
                    if (keepFiles == null || keepFiles.size() <= 0) {
                        Logger2.i(TAG, "empty comp. %s", info.componentId);
                    } else {
                        SensitiveApiGuard.deleteFile(manifestFile);
                        File compDir = getCompDir(info);
                        // Starts at 1 and rises for every listed path that is not a failed delete,
                        // including paths that are missing or are folders, so three listed files
                        // all deleted log 4; skipped outside paths do not count.
                        int fileNum = 1;
                        for (final String keepPath : keepFiles) {
                            File keepFile = new File(compDir, keepPath);
                            if (!isInsideDir(compDir, keepFile)) {
                                Logger2.e(TAG, "skip file outside comp dir. %s", keepPath);
                                continue;
                            }
                            // Folders and missing paths are left alone; only a failed delete of an
                            // existing file marks the whole clear as failed, and the loop carries
                            // on past it.
                            if (keepFile.isFile() && keepFile.exists() && !SensitiveApiGuard.deleteFile(keepFile)) {
                                Logger2.e(TAG, "delete file fail. %s", keepFile.getAbsolutePath());
                                success = false;
                            } else {
                                fileNum++;
                            }
                        }
                        Logger2.i(TAG, "delete %d files", fileNum);
                    }
                    result = success;
                } catch (Exception e) {
                    Logger2.e(TAG, "clearCompFiles error. %s", SafeCollections.getMessage(e));
                }
                if (result) {
                    showMessage("清理成功." + info.componentId);
                } else {
                    showMessage("清理失败." + info.componentId);
                }
                if (clearListener != null) {
                    notifyCleared(result, clearListener);
                }
            }
        });
    }

    private File getCompDir(ScanCompInfo scanCompInfo) {
        return new File(debuggerDir, scanCompInfo.dirName);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the appended
     * separator keeps a sibling such as "vita_debugger_folder2" from passing for
     * "vita_debugger_folder". The folder itself also fails, since its path lacks the trailing
     * separator, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String intercept(String componentId, String healthCheckPath) {
        if (!enabled) {
            return null;
        }
        ScanCompInfo foundInfo = findComp(componentId);
        if (foundInfo == null) {
            return null;
        }
        File healthCheckFile = new File(getCompDir(foundInfo), healthCheckPath);
        if (!healthCheckFile.isFile()) {
            return null;
        }
        Logger2.i(TAG, "intercept file: %s", SafeCollections.getPath(healthCheckFile));
        return healthCheckFile.getAbsolutePath();
    }

    @Override
    public String getComponentDir(String componentId) {
        if (!enabled) {
            return null;
        }
        ScanCompInfo foundInfo = findComp(componentId);
        if (foundInfo != null) {
            Logger2.i(TAG, "intercept getComponentDir %s", componentId);
            return getCompDir(foundInfo).getAbsolutePath();
        }
        return null;
    }

    @Override
    public long getCompInstallTime(String componentId) {
        if (!enabled) {
            return 0L;
        }

        ScanCompInfo foundInfo = findComp(componentId);
        return foundInfo != null ? foundInfo.getCompInstallTime() : 0L;
    }

    @Override
    public String getVersion(String componentId) {
        if (!enabled) {
            return "0.0.0";
        }

        ScanCompInfo foundInfo = findComp(componentId);
        return foundInfo != null ? foundInfo.getVersion() : "0.0.0";
    }

    @Override
    public List<ScanCompInfo> getAllInterceptedComps() {
        return enabled ? interceptedComps : new ArrayList<ScanCompInfo>();
    }

    @Override
    public void addInterceptCompChangedListener(InterceptCompChangedListener listener) {
        interceptListeners.add(listener);
    }

    @Override
    public void removeInterceptCompChangedListener(InterceptCompChangedListener listener) {
        interceptListeners.remove(listener);
    }

    @Override
    public void notifyInterceptChanged() {
        loadInterceptedComps();

        Iterator iterator = SafeCollections.iterator(interceptListeners);
        while (iterator.hasNext()) {
            InterceptCompChangedListener listener = (InterceptCompChangedListener) iterator.next();
            if (listener == null)
                continue;
            listener.onChanged();
        }
    }

    @Override
    public File getDebuggerDir() {
        return debuggerDir;
    }

    /**
     * Scans are accepted only in the main process.
     */
    private static boolean isVitaReady() {
        return ProcessUtils2.isMainProcess();
    }

}
