/*
 * Loads native libraries for the app, preferring versioned copies unpacked under a private so
 * directory or held in memory, and falling back to System.loadLibrary for names outside
 * buildInSoSet. loadLibraryDetailed drives the flow: it checks the load-time cache, then calls
 * tryLoadDynamicSo, which scans the so directory, candidate versions and MemSoManager under a
 * per-library OperatorLock. If that fails, it tries BuildInSoFixManager recovery before reporting
 * and throwing. All state is static and shared by every caller: version maps filled lazily through
 * initSoInfo, the load-time and loaded-path caches that mark a library as done, and the listener
 * set. Outcomes go to ReportManager with result codes 1 (success), 2 (not ready) and 3 (error),
 * and two notify methods fan events out to registered SoLoadListeners.
 */
package com.valdanor.pinduoduo.so_loader;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;
import com.valdanor.pinduoduo.so_loader.so.MemSoFile;
import com.valdanor.pinduoduo.so_loader.so.MemSoManager;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;
import com.valdanor.pinduoduo.so_loader.so.SoLoadInfo;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every member is static, so the caches below are process-wide and shared by all threads that load
 * libraries.
 */
public class PddSoLoader {

    /**
     * Maps a library name to its single active version; getLibFilePrefix and tryLoadDynamicSo turn
     * it into the directory prefix lib<name>_<version>_. Reads go through getLibToVersion so that
     * initSoInfo runs first.
     */
    private static final ConcurrentHashMap<String, String> libToVersion =
        new ConcurrentHashMap<>();

    /**
     * Maps a library name to a comma-separated list of acceptable versions, consulted by
     * findMatchingSoDir when no directory matches the active-version prefix.
     */
    private static final ConcurrentHashMap<String, String> libToVersionCandidates =
            new ConcurrentHashMap<>();

    /**
     * Names listed here skip the dynamic path entirely: loadLibraryDetailed does not call
     * tryLoadDynamicSo for them, and isDynamicSoFileReady reports them as not ready.
     */
    private static final Set<String> dynamicSoBlackList =
            new HashSet<String>();
    /**
     * The presence of a key is what marks a library as loaded (see checkAlreadyLoaded); the value
     * is the load duration in milliseconds from SystemClock.elapsedRealtime. The system,
     * dynamic-file and memory load paths all write it.
     */
    private static final ConcurrentHashMap<String, Long> libLoadTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Absolute path of the .so file actually loaded, written only by loadDynamicSoImpl after a
     * successful System.load; libraries loaded by System.loadLibrary or from memory get a load
     * time but no entry here.
     */
    private static final ConcurrentHashMap<String, String> libLoadedPaths = new ConcurrentHashMap<String, String>();
    /**
     * Names in this set must come from the dynamic directory or memory: loadLibraryDetailed throws
     * for them instead of falling back to System.loadLibrary, and checkSoFileReady checks
     * readiness only for them. An empty set makes checkSoFileReady treat every library as ready.
     * setBuildInSoSet swaps the whole reference, hence volatile.
     */
    private static volatile Set<String> buildInSoSet = new CopyOnWriteArraySet<>();

    /**
     * Serialises short-mode loads together with the class-loader path changes made just before
     * them (installSymlinkPath or installDependencyPaths), so one thread's path setup and its load
     * run without another thread's setup in between.
     */
    private static final Object loadLock = new Object();

    /**
     * -1 until initSoInfo has run parseSoInfoMode once; afterwards it holds 0, 1 or 2 and is not
     * changed again.
     */
    private static volatile int soInfoMode = -1;

    /**
     * Fixed at class initialisation; true only on API 21 or 22 when ProcessUtil.isTargetProcess()
     * holds. It changes the so directory's name and location and the expected directory-name
     * length, and makes loads run under loadLock with path installation.
     */
    public static boolean isShortMode() {
        return shortMode;
    }

    private static boolean shortMode = false;

    static {
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
                && ProcessUtil.isTargetProcess()) {
            shortMode = true;
        }
    }

    /**
     * Cached result of getSoDirPath; it stays null when the files directory could not be resolved,
     * so the lookup is retried on the next call.
     */
    private static String soDirPath = null;

    public static String getSoDirPath() {
        if (soDirPath == null) {
            //获取动态so的存放路径: /data/data/packageName/filesDir
            File parentDir = SafeCollections.getFilesDir(NewBaseApplication.getContext());
            if (parentDir == null) {
                Logger2.e("Pdd.PddSOLoader", "getSoDirs parentDir is null");
                return null;
            }
            // Short mode places the directory next to the files directory rather than inside it,
            // so the parent must exist.
            if (PddSoLoader.isShortMode()) {
                parentDir = parentDir.getParentFile();
                if (parentDir == null) {
                    Logger2.e("Pdd.PddSOLoader", "getSoDirs getFilesDir.getParentFile is null");
                    return null;
                }
            }
            // Example: with a files directory of /data/data/pkg/files, normal mode yields
            // /data/data/pkg/files/dynamic_so, while short mode climbs one level and yields
            // /data/data/pkg/so.
            String soDirStr = PddSoLoader.isShortMode() ? "so" : "dynamic_so";

            Logger2.e("Pdd.PddSOLoader", "static init isShortMode:%s", isShortMode());
            // The assignment inside the log argument is what fills the cache.
            Logger2.i("Pdd.PddSOLoader", "getDirPath:%s", soDirPath = SafeCollections.getAbsolutePath(parentDir) + "/" + soDirStr);
        }
        return soDirPath;
    }

    /**
     * Only short mode clears the entries; in normal mode the call does nothing and the library
     * keeps counting as loaded. Once they are removed, checkAlreadyLoaded no longer
     * short-circuits, and the next loadLibraryDetailed goes through the full load path again.
     */
    public static void removeCachedLib(String soName) {
        if (isShortMode()) {
            libLoadTimes.remove(soName);
            libLoadedPaths.remove(soName);
        }
    }

    /**
     * Returns the recorded load duration in milliseconds, or -1 when the library has not been
     * loaded through this class.
     */
    public static Long getLoadTime(String soName) {
        if (libLoadTimes.containsKey(soName)) {
            return SafeCollections.get(libLoadTimes, soName);
        }
        return -1L;
    }

    /**
     * Null both when the library is not loaded and when it was loaded by System.loadLibrary or
     * from memory, since only file-based dynamic loads record a path.
     */
    public static String getLoadedPath(String soName) {
        if (libLoadedPaths.containsKey(soName)) {
            return SafeCollections.get(libLoadedPaths, soName);
        }
        return null;
    }

    /**
     * Prefers the recorded path of a completed load; otherwise it probes the so directory without
     * an MD5 check. The probe appends a path only when a ready, non-blacklisted directory is
     * found, so the result is an empty string, not null, when nothing is ready or the match is an
     * in-memory copy.
     */
    public static String getDynamicSoPath(String libName) {
        StringBuilder stringBuilder = new StringBuilder();
        String libFullPath = null;
        if (libLoadedPaths.containsKey(libName)) {
            libFullPath = SafeCollections.get(libLoadedPaths, libName);
        } else {
            isDynamicSoFileReady(libName, false, stringBuilder);
            libFullPath = stringBuilder.toString();
        }
        Logger2.i("Pdd.PddSOLoader", "getDynamicSoPath %s : %s", libName, libFullPath);
        return libFullPath;
    }

    /**
     * Observers are handed to ReportManager rather than kept here; only onSoLoadResult must be
     * implemented, and the other callbacks default to doing nothing.
     */
    public interface SoLoadObserver {
        void onSoLoadResult(String libraryName, boolean dynamic);

        default void onSoLoadStatus(String libraryName, boolean dynamic) {
        }

        default void onSoLoadInfo(ReportEvent reportEvent) {
        }

        default void onSoLoadReport(String libraryName, boolean dynamic, Map<String, String> extMap) {
        }
    }

    public static void registerObserver(SoLoadObserver observer) {
        ReportManager.getInstance().addListener(observer);
    }

    // ===== 监听接口定义 =====
    public interface SoLoadListener {
        // 简单事件通知
        void onLibraryEvent(String libraryName);

        // 带详细信息的通知
        default void onLibraryDetail(String libraryName, String detail, int resultType) {
        }
    }

    /**
     * Guarded by synchronizing on the set itself in every add, remove and snapshot below.
     */
    private static final Set<SoLoadListener> listeners = new HashSet<>();

    /**
     * Null listeners are ignored; adding the same instance twice keeps one entry because the
     * backing store is a set.
     */
    public static void addListener(SoLoadListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(SoLoadListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // 简单事件通知
    public static void notifyListenersSimple(String libraryName) {
        // Copies the set under the lock and calls listeners outside it, so a callback may add or
        // remove listeners without a ConcurrentModificationException and slow callbacks do not
        // block registration. Call order follows HashSet iteration and is unspecified.
        Set<SoLoadListener> copy;
        synchronized (listeners) {
            copy = new HashSet<>(listeners);
        }

        for (SoLoadListener listener : copy) {
            listener.onLibraryEvent(libraryName);
        }
    }

    // 带详细信息的通知
    public static void notifyListenersWithInfo(String libraryName, String soBuildInfoStatus, int resultType) {
        // Same snapshot pattern as notifyListenersSimple, but it calls onLibraryDetail, which
        // listeners may leave as the empty default.
        Set<SoLoadListener> copy;
        synchronized (listeners) {
            copy = new HashSet<>(listeners);
        }

        for (SoLoadListener listener : copy) {
            listener.onLibraryDetail(libraryName, soBuildInfoStatus, resultType);
        }
    }


    /**
     * Wrapper that discards the resolved path; failures surface as the errors thrown by
     * loadLibraryDetailed.
     */
    public static void loadLibrary(Context context, String libName) throws Throwable {
        loadLibraryDetailed(context, libName, new StringBuilder());
    }

    /**
     * Returns true on every path that does not throw, so callers learn of failure only through the
     * thrown error. libFullPathBuilder receives the .so path only for file-based dynamic loads or
     * an already cached path; System.loadLibrary and memory loads leave it unchanged.
     */
    @Deprecated
    public static boolean loadLibraryDetailed(Context context, String libName, StringBuilder libFullPathBuilder) {
        // A recorded load time means an earlier call succeeded, so no second load is attempted;
        // any recorded path is copied into the builder.
        if (checkAlreadyLoaded(libName, libFullPathBuilder, "load has loaded,return, :" + libName)) {
            return true;
        }

        // Collects error text from the dynamic attempt; it is used only when the library is in
        // buildInSoSet and there is no system fallback.
        StringBuilder dynamicSoErrorBuilders = new StringBuilder();
        // The dynamic copy is tried first even for libraries outside buildInSoSet, so a ready
        // dynamic copy is used in preference to System.loadLibrary whenever it loads.
        if (!dynamicSoBlackList.contains(libName) && tryLoadDynamicSo(context, libName, libFullPathBuilder, dynamicSoErrorBuilders)) {
            return true;
        }


        // 不在动态so集合中的so，走系统加载
        if(!buildInSoSet.contains(libName)) {
            // The timing covers only the System.loadLibrary attempt, not the dynamic attempt
            // before it.
            long tm = SystemClock.elapsedRealtime();

            // Holds any error text from installDependencyPaths so the thrown message can include
            // it; it stays null when the symlink path is used.
            String soDepenErr = null;
            //默认的 System.loadLibrary 加载
            if (isShortMode()) {
                Logger2.e("Pdd.PddSOLoader", "now use System.loadLibrary(isShortMode) %s", libName);
                try {
                    // Path setup and the load share loadLock, so another short-mode load cannot
                    // change the class loader's paths in between.
                    synchronized (loadLock) {
                        if (SoUtil.isSymlinkEnabled()) {
                            SoUtil.installSymlinkPath(PddSoLoader.class.getClassLoader());
                        } else {
                            soDepenErr = SoUtil.installDependencyPaths(PddSoLoader.class.getClassLoader(), libName);
                        }
                        System.loadLibrary(libName);
                    }
                    Logger2.i("Pdd.PddSOLoader", "System.loadLibrary:%s load succ", libName);
                } catch (Throwable t) {
                    Logger2.e("Pdd.PddSOLoader", "System.loadLibrary %s failed:UnsatisfiedLinkError:" + t, libName);
                    String msg = "";
                    // Example: a library foo with dependency error text E and throwable T gives
                    // the message "loadLibrary foo err, soDepenErr:E; err:T".
                    if (!TextUtils.isEmpty(soDepenErr)) {
                        msg =  "loadLibrary " + libName + " err, soDepenErr:" + soDepenErr + "; err:" + t;
                    } else {
                        msg =  "loadLibrary " + libName + " err,  err:" + t;
                    }

                    Map<String, String> extMap = new HashMap<>();
                    SafeCollections.put(extMap, "exception", msg);

                    // The failing name is passed to SoUtil.registerSoName before recovery only
                    // when buildInSoSet is empty.
                    if (buildInSoSet.isEmpty()) {
                        SoUtil.registerSoName(libName);
                    }
                    Throwable afterFix = t;
                    // If recovery loads the library, the failure is swallowed and the call
                    // succeeds; the timing and success report below are skipped, and the load time
                    // and report come from the dynamic load that recovery performs.
                    if (tryRecoverLoadFailure(context, libName, libFullPathBuilder, afterFix)) {
                        Logger2.i("Pdd.PddSOLoader", "System.loadLibrary short %s, err swallow, but BuildInSoFixManager fix it sync success", libName);
                        return true;
                    } else {
                        // error，so加载异常上报
                        ReportManager.getInstance().reportLoadResult(libName, false, 3, extMap);
                        // Short mode throws a new UnsatisfiedLinkError carrying the combined
                        // message instead of the original throwable; the normal branch below
                        // rethrows the original.
                        throw new UnsatisfiedLinkError(msg);
                    }
                }
            } else {
                //默认的 System.loadLibrary 加载
                try {
                    Logger2.i("Pdd.PddSOLoader", "now use System.loadLibrary %s, ", libName);
                    System.loadLibrary(libName);
                    Logger2.i("Pdd.PddSOLoader", "use loadLibrary.loadLibrary  suc: %s", libName);
                } catch (Throwable t) {
                    Logger2.e("Pdd.PddSOLoader", "System.loadLibrary %s, err:" + t , libName);
                    Map<String, String> extMap = new HashMap<>();;
                    SafeCollections.put(extMap, "exception", "err:" + t);

                    if (buildInSoSet.isEmpty()) {
                        SoUtil.registerSoName(libName);
                    }
                    Throwable afterFix = t;
                    if (tryRecoverLoadFailure(context, libName, libFullPathBuilder, afterFix)) {
                        Logger2.i("Pdd.PddSOLoader", "System.loadLibrary %s, err swallow, but BuildInSoFixManager fix it sync success", libName);
                        return true;
                    } else {
                        // error，so加载异常上报
                        ReportManager.getInstance().reportLoadResult(libName, false, 3, extMap);
                        throw t;
                    }
                }
            }

            // Reaching here means System.loadLibrary returned normally. Recording the time marks
            // the library as loaded for checkAlreadyLoaded; no path is stored because the system
            // resolved it.
            long cost = SystemClock.elapsedRealtime() - tm;
            SafeCollections.put(libLoadTimes, libName, cost);
            // cache uuid
            ApmContext.getInstance().cacheSoUuid("lib" + libName + ".so", null);
            ReportManager.getInstance().reportLoadResult(libName, false, 1, null);
        } else {
            // The library is in buildInSoSet and the dynamic attempt failed, so there is no system
            // fallback. No error text means nothing ready was found (code 2); otherwise the load
            // itself failed (code 3). Both cases throw.
            String dynamicErrors = dynamicSoErrorBuilders.toString();
            String msg = "";
            if (TextUtils.isEmpty(dynamicErrors)) {
                msg = "dynamic so not ready:" + libName;
                ReportManager.getInstance().reportLoadResult(libName, true, 2, null);
            } else {
                msg = dynamicErrors;

                Map<String, String> extMap = new HashMap<>();
                // Records the active version from libToVersion under the key fullPathLibName; it
                // is null when no version is known.
                String full = SafeCollections.get(getLibToVersion(libName), libName);
                SafeCollections.put(extMap, "fullPathLibName", full);
                SafeCollections.put(extMap, "exception", msg);

                // error，so加载异常上报
                ReportManager.getInstance().reportLoadResult(libName, true, 3, extMap);

            }
            Logger2.e("Pdd.PddSOLoader", "load so:" + libName + ", error:" + msg);

            throw  new UnsatisfiedLinkError(msg);
        }


        return true;
    }

    /**
     * Shared short-circuit for the load entry points: it returns true whenever a load time exists
     * and appends the loaded path only when one was recorded. msg is only logged.
     */
    private static boolean checkAlreadyLoaded(String libName, StringBuilder libFullPathBuilder, String msg) {
        if (libLoadTimes.containsKey(libName)) {
            if (libLoadedPaths.containsKey(libName)) {
                libFullPathBuilder.append(SafeCollections.get(libLoadedPaths, libName));
            }
            Logger2.i("Pdd.PddSOLoader", msg);
            return true;
        }
        return false;
    }


    /**
     * BuildInSoFixManager.handleException fills soLoadInfo and returns a path. A non-empty path
     * triggers a normal tryLoadDynamicSo for the name; the path itself appears only in log text.
     * checkAlreadyLoaded runs first to catch a load that another caller completed in the meantime.
     */
    private static boolean tryRecoverLoadFailure(Context context, String libName, StringBuilder libFullPathBuilder, Throwable afterFix) {
        SoLoadInfo soLoadInfo = new SoLoadInfo();
        String path = BuildInSoFixManager.handleException(libName, afterFix, soLoadInfo);

        boolean loadResult = false;
        StringBuilder ret = new StringBuilder();
        if (!TextUtils.isEmpty(path)) {
            if (checkAlreadyLoaded(libName, libFullPathBuilder, "System.loadLibrary short:" + shortMode + ", " + libName + ", re check succ before start load fixed so path:" +path)) {
                return true;
            }

            Logger2.i("Pdd.PddSOLoader", "System.loadLibrary short:" + shortMode +" %s, start load fixed so path:%s", libName, path);
            loadResult = tryLoadDynamicSo(context, libName, libFullPathBuilder, ret);
        }
        // The retry outcome is reported only for scene 1 with a non-zero result type: retryResult
        // 1 means the retried load succeeded and 2 that it failed, with the dynamic error text
        // attached. When no path was returned, loadResult stays false and is reported as 2.
        if (soLoadInfo.getScene() == 1 && soLoadInfo.getResultType() != 0) {
            soLoadInfo.setRetryResult(loadResult ? 1 : 2);
            if (!loadResult) {
                soLoadInfo.setRetryErrMsg(ret.toString());
            }
            ReportManager.getInstance().reportSoLoad(soLoadInfo);
        }
        return loadResult;
    }

    /** 判断so是否成功下载并解压成功
     */
    public static boolean checkSoReady(Context context, String soName) {
        // Same as checkSoFileReady without the MD5 check, so only the presence of the .so file is
        // verified.
        return checkSoFileReady(context, soName, false);
    }

    /**
     * initSoInfo runs first so the version maps are parsed before the set checks. An empty
     * buildInSoSet, or a name not in it, returns true before the null-context and empty-name
     * checks, so those checks apply only to names inside the set.
     */
    public static boolean checkSoFileReady(Context context, String libName, boolean checkMd5) {
        if (!TextUtils.isEmpty(libName)) {
            initSoInfo(libName);
        }
        if (buildInSoSet.isEmpty()) {
            return true;
        }

        if (!buildInSoSet.contains(libName)) {
            Logger2.i("Pdd.PddSOLoader", "isSOFileReady just return true for build-in so:%s", libName);
            return true;
        }

        if (context == null || TextUtils.isEmpty(libName)) {
            Logger2.e("Pdd.PddSOLoader", "isSOFileReady invalid param. libName:%s", libName);
            return false;
        }
        boolean isDynamic = false;
        isDynamic = isDynamicSoFileReady(libName, checkMd5, new StringBuilder());
        Logger2.i("Pdd.PddSOLoader", "isSOFileReady isDynamicSOFileReady:%s, lib:%s", isDynamic, libName);

        // Only names in buildInSoSet reach here, so a missing dynamic copy is reported with code
        // 2, the same not-ready code loadLibraryDetailed uses.
        if (!isDynamic) {
            // so文件未就绪上报
            ReportManager.getInstance().reportLoadResult(libName, true, 2, null);
        }
        return isDynamic;

    }


    /**
     * Follows the search order of tryLoadDynamicSo without loading: directories matching the
     * active-version prefix, then candidate versions via findMatchingSoDir, then an allowed
     * in-memory copy. libFullPathBuilder receives the ready file's path only in the directory
     * cases.
     */
    private static boolean isDynamicSoFileReady(String libName, boolean checkMd5, StringBuilder libFullPathBuilder) {
        if (PddSoLoader.dynamicSoBlackList.contains(libName)) {
            Logger2.i("Pdd.PddSOLoader", "isDynamicSOFileReady false， in dynamicSoBlackList, %s", libName);
            return false;
        }

        File[] fileNames = null;
        String fileDir = getSoDirPath();
        if (!TextUtils.isEmpty(fileDir)) {
            File dir = new File(fileDir);
            if(SafeCollections.exists(dir)) {
                fileNames = dir.listFiles();
            }
        }

        //不存在so文件夹，尝试内存中的so
        if (fileNames == null) {
            if (MemSoManager.isAllowed(libName)) { // 再次检查内存中可以使用课加载的so
                MemSoFile memSoFile = MemSoManager.getLoadableMemSo(getLibFilePrefix(libName), libName);
                if (memSoFile != null) {
                    List<String> blackVersions = BlackVersionConfig.getBlackVersions(libName);
                    return !BlackVersionConfig.isBlackVersionByCode(memSoFile.getSoName(), libName, blackVersions, "isDynamicSOFileReady false");
                }
            }
            return false;
        }

        // Without a known version, the prefix is just lib<name>, so any directory whose name
        // starts with it is considered.
        String libPrefix = getLibFilePrefix(libName);
        List<String> blackVersions = null;
        for (File dir : fileNames) {
            if (dir.isDirectory() && dir.getName().startsWith(libPrefix)) {
                // Remembers the builder length so that a path appended for a blacklisted directory
                // can be cut off before the next directory is tried.
                int mark = libFullPathBuilder.length();
                boolean ready = checkSoDirReady(fileDir, dir.getName(), libName, checkMd5, libFullPathBuilder);
                if (ready) {
                    if (blackVersions == null) {
                        blackVersions = BlackVersionConfig.getBlackVersions(libName);
                    }
                    if (!BlackVersionConfig.isBlackVersionByDir(fileDir + "/" + dir.getName(), libName, blackVersions, "isDynamicSOFileReady false")) {
                        return true;
                    }
                    libFullPathBuilder.setLength(mark);
                } else {
                    // The first prefix-matching directory whose file is missing (or fails MD5)
                    // ends the search with false, without trying later directories, candidates or
                    // memory.
                    return false;
                }
            }
        }

        // blackVersions may still be null here; findMatchingSoDir fetches it lazily, only when a
        // version marker matches.
        String existsDir = findMatchingSoDir(fileNames, libName, blackVersions, "isDynamicSOFileReady false");
        if (!TextUtils.isEmpty(existsDir)) {
            return checkSoDirReady(fileDir, existsDir, libName, checkMd5, libFullPathBuilder);
        }

        // Last resort once no directory qualifies: the in-memory copy counts as ready unless its
        // version is blacklisted.
        MemSoFile memSoFile = MemSoManager.getLoadableMemSo(libPrefix, libName);
        if (memSoFile != null) {
            if (blackVersions == null) {
                blackVersions = BlackVersionConfig.getBlackVersions(libName);
            }
            return !BlackVersionConfig.isBlackVersionByCode(memSoFile.getSoName(), libName, blackVersions, "isDynamicSOFileReady false");
        }

        return false;
    }

    /**
     * Example: libName foo with active version 12 gives libfoo_12_; with no version entry it gives
     * libfoo. Reading the map through getLibToVersion also triggers initSoInfo.
     */
    private static String getLibFilePrefix(String libName) {
        String fullLibName = "lib" + libName;
        if (getLibToVersion(libName).containsKey(libName)){
            String version = SafeCollections.get(getLibToVersion(libName), libName);
            fullLibName = fullLibName + "_" + version + '_';
        }
        return fullLibName;
    }

    /**
     * Expects the file at <dirPath>/<soFileDirName>/lib<libName>.so. With checkMd5, a mismatch
     * deletes the whole version directory so that later calls do not find it again. The path is
     * appended to the builder only when the result is true.
     */
    private static boolean checkSoDirReady(String dirPath, String soFileDirName, String libName, boolean checkMd5, StringBuilder libFullPathBuilder) {
        String libFullPath = dirPath + "/" + soFileDirName + "/lib" + libName + ".so";

        boolean soFileExists = SafeCollections.exists(new File(libFullPath));
        boolean result = soFileExists;
        if (soFileExists && checkMd5) {
            result = SoUtil.checkFileMd5(soFileDirName, libFullPath);
            if (result) {
                libFullPathBuilder.append(libFullPath);
            } else {
                Logger2.e("Pdd.PddSOLoader", "isSoDirReadyImpl md5 checked failed:%s", libFullPath);
                deleteRecursively(new File(dirPath + "/" + soFileDirName));
            }
        } else {
            if (!soFileExists) {
                Logger2.e("Pdd.PddSOLoader", "isSoDirReadyImpl file not exisit :%s", libFullPath);
            } else {
                libFullPathBuilder.append(libFullPath);
            }
        }
        return result;
    }

    // 在候选版本中查找已解压好且不在黑名单中的so目录
    private static String findMatchingSoDir(File[] fileNames, String libName, List<String> blackVersions, String blackErrorMsg) {
        // The candidate string is split on commas, so "3,4" gives versions 3 and 4; a missing or
        // empty entry ends the search with null.
        String full = SafeCollections.get(getLibVersionCandidates(libName), libName);
        if (TextUtils.isEmpty(full)) return null;
        String[] versions = SafeCollections.split(full, ",");
        if (versions.length == 0) return null;
        // 计算so所在文件夹
        String fileDir = getSoDirPath();
        // A directory qualifies only if its name contains libName, it holds lib<name>.so, its name
        // has the expected length, and a version_<v> marker file exists in it for some candidate
        // v.
        for (File file : fileNames) {
            if (file.isDirectory()
                    && file.getName().contains(libName)
                    && SafeCollections.exists(new File(fileDir + "/" + file.getName() + "/" + "lib" + libName + ".so"))) {

                // 找到本地已有文件夹匹配的so
                String[] para = SafeCollections.split(file.getName(), "_");
                if (para != null && para.length >= 3) {
                    // The second-to-last underscore-separated part is taken as the version
                    // segment, which still works when libName itself contains underscores.
                    int index = para.length - 2;
                    String temp = para[index];
                    // Expected length is lib + name + _ + version + _ + a final 32-character
                    // segment (8 in short mode). Example: libName foo with directory libfoo_12_
                    // followed by 32 characters gives 3+3+2+32+2 = 42, the length of that name.
                    int lenpara = 3 + SafeCollections.length(libName) + SafeCollections.length(temp) + 32 - (isShortMode() ? 24 : 0) + 2;
                    int lenfile = SafeCollections.length(file.getName());

                    // 目录名长度需与预期格式一致
                    if (lenfile == lenpara) {

                        String matchingVersion = null;
                        // Candidates are tried in list order; a blacklisted version moves on to
                        // the next candidate in the same directory, and the first non-blacklisted
                        // marker wins.
                        for (String version : versions) {
                            boolean versionValidate = SafeCollections.exists(new File(fileDir + "/" + file.getName(), "version_" + version));

                            if (versionValidate) {

                                if (blackVersions == null) {
                                    blackVersions = BlackVersionConfig.getBlackVersions(libName);
                                }
                                matchingVersion = version;
                                if (BlackVersionConfig.isBlackVersionByCode(matchingVersion, libName, blackVersions, blackErrorMsg)) continue;

                                return file.getName();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Performs the actual load. With no listable so directory, only a memory copy is tried;
     * otherwise it tries prefix directories, then candidate directories, then memory. File-load
     * errors go to errorBuilder, and the method returns false when nothing loads.
     */
    private static boolean tryLoadDynamicSo(Context context, String libName,
        StringBuilder libFullPathBuilder, StringBuilder errorBuilder) {
        File[] fileNames = null;
        String fileDir = getSoDirPath();
        if (!TextUtils.isEmpty(fileDir)) {
            File f = new File(fileDir);
            if (!SafeCollections.exists(f)) {
                Logger2.i("Pdd.PddSOLoader", "fileDir not exists:%s,  libName:%s", fileDir, libName);
            } else {
                fileNames = f.listFiles();
            }
        } else {
            Logger2.i("Pdd.PddSOLoader", "tryLoadDynamicSO fileDir dir is %s", fileDir);
        }

        //不存在so文件夹，尝试内存中的so
        if (fileNames == null) {
            Logger2.i("Pdd.PddSOLoader", "fileNames not exists libName:%s", libName);
            if (MemSoManager.isAllowed(libName)) {
                // A memory copy is looked up only when an active version is known, since its
                // prefix includes the version.
                if (getLibToVersion(libName).containsKey(libName)) {
                    // The per-library OperatorLock serialises concurrent loads of the same name;
                    // every return made while it is held unlocks it first.
                    OperatorLock.lock(libName, OperatorLock.OP_LOCK);
                    // Another thread may have finished the load while this one waited for the
                    // lock, so the cache is checked again before loading.
                    if (checkAlreadyLoaded(libName, libFullPathBuilder, "tryLoadDynamicSO is already loaded after get lock libName:" + libName)) {
                        // already loaded after waiting a lock
                        OperatorLock.unlock(libName);
                        return true;
                    }
                    String libPrefix = "lib" + libName + "_" + SafeCollections.get(getLibToVersion(libName), libName) + "_";

                    MemSoFile memSoFile = MemSoManager.getLoadableMemSo(libPrefix, libName);
                    if (memSoFile != null) {
                        List<String> blackVersions = BlackVersionConfig.getBlackVersions(libName);
                        if (!BlackVersionConfig.isBlackVersionByCode(memSoFile.getSoName(), libName, blackVersions, "tryLoadDynamicSO")) {
                            boolean ret = loadMemSo(libName, memSoFile);
                            OperatorLock.unlock(libName);
                            return ret;
                        }
                    }

                    OperatorLock.unlock(libName);
                } else {
                    Logger2.e("Pdd.PddSOLoader", "libToVersion does not contain libName:%s v2", libName);
                }
            }

            return false;
        }

        if (getLibToVersion(libName).containsKey(libName)) {
            // 尝试判断能否可以加载
            OperatorLock.lock(libName, OperatorLock.OP_LOCK);
            if (checkAlreadyLoaded(libName, libFullPathBuilder, "tryLoadDynamicSO is already loaded after get lock libName:" + libName)) {
                OperatorLock.unlock(libName);
                return true;
            }

            List<String> blackVersions = null;
            String libPrefix = "lib" + libName + "_"
                    + SafeCollections.get(getLibToVersion(libName), libName)
                    + "_";
            for (File dir : fileNames) {
                // Unlike isDynamicSoFileReady, a prefix directory without the .so file is skipped
                // rather than ending the search. The first existing, non-blacklisted one is
                // loaded, and its result is returned even if that load fails.
                if (dir.isDirectory() && dir.getName().startsWith(libPrefix)) {
                    String libFullPath =
                            fileDir + "/" + dir.getName() + "/" + "lib" + libName + ".so";
                    if (SafeCollections.exists(new File(libFullPath))) {
                        if (blackVersions == null) {
                            blackVersions = BlackVersionConfig.getBlackVersions(libName);
                        }
                        if (BlackVersionConfig.isBlackVersionByDir(fileDir + "/" + dir.getName(), libName, blackVersions, "tryLoadDynamicSO")) {
                            continue;
                        }
                        boolean ret = loadDynamicSoImpl(context, fileDir, dir.getName(), libName, libFullPathBuilder, errorBuilder);
                        OperatorLock.unlock(libName);
                        return ret;
                    }
                }
            }

            String existsDir = findMatchingSoDir(fileNames, libName, blackVersions, "tryLoadDynamicSO");
            if (!TextUtils.isEmpty(existsDir)) {
                boolean ret = loadDynamicSoImpl(context, fileDir, existsDir, libName, libFullPathBuilder, errorBuilder);
                OperatorLock.unlock(libName);
                return ret;
            }


            MemSoFile memSoFile = MemSoManager.getLoadableMemSo(libPrefix, libName);
            if (memSoFile != null) {
                if (blackVersions == null) {
                    blackVersions = BlackVersionConfig.getBlackVersions(libName);
                }
                if (!BlackVersionConfig.isBlackVersionByCode(memSoFile.getSoName(), libName, blackVersions, "tryLoadDynamicSO")) {
                    boolean ret = loadMemSo(libName, memSoFile);
                    OperatorLock.unlock(libName);
                    return ret;
                }
            }
            OperatorLock.unlock(libName);
        } else {
            Logger2.e("Pdd.PddSOLoader", "libToVersion does not contain libName:%s", libName);
        }

        return false;
    }

    /**
     * Loads a copy held in memory through MemSoManager. On success it records the time, which
     * marks the library as loaded, and calls clearBytes on the MemSoFile; no path is recorded. On
     * failure it reports MemSoManager's message and returns false.
     */
    private static boolean loadMemSo(String libName, MemSoFile memSoFile) {
        ReportManager.getInstance().reportMemSoLoad(libName, "start", 0L, null);
        long tm = SystemClock.elapsedRealtime();
        Logger2.i("Pdd.PddSOLoader", "now use CSoLoader.loadMemSo %s", libName);
        Pair<Boolean, String> loadResult = MemSoManager.loadMemSo(libName, memSoFile);
        // Pair.first is a Boolean that is converted through NullUnboxGuard.unboxBoolean rather
        // than auto-unboxed.
        boolean res = NullUnboxGuard.unboxBoolean(loadResult.first);;
        if (res) {
            Logger2.i("Pdd.PddSOLoader", "SCSoLoader.loadMemSo:%s load succ", libName);
            long cost = SystemClock.elapsedRealtime() - tm;
            SafeCollections.put(libLoadTimes, libName, cost);
            memSoFile.clearBytes();
            ReportManager.getInstance().reportMemSoLoad(libName, "success", cost, null);
            Map<String, String> extMap = new HashMap<>();
            SafeCollections.put(extMap, "success_in_mem", "true");
            ReportManager.getInstance().reportLoadResult(libName, true, 1, extMap);
        } else {
            Logger2.i("Pdd.PddSOLoader", "SCSoLoader.loadMemSo:%s load fail", libName);
            ReportManager.getInstance().reportMemSoLoad(libName, "fail", 0L, loadResult.second);
        }
        return res;
    }


    /**
     * Loads one version directory's file with System.load. A missing file deletes the directory
     * and reports code 3. On success it records the time, uuid and path and reports code 1; on
     * failure the catch reports code 3, and the directory is deleted if its MD5 check fails.
     */
    private static boolean loadDynamicSoImpl(Context context, String fileDir, String dirName,
        String libName, StringBuilder libFullPathBuilder, StringBuilder errorBuilder) {
        String libFullPath = fileDir + "/" + dirName + "/" + "lib" + libName + ".so";
        if (!SafeCollections.exists(new File(libFullPath))) {
            Logger2.i("Pdd.PddSOLoader", "loadDynamicSOImpl" + " del dir:%s, not exits:%s", dirName, libFullPath);
            deleteRecursively(new File(fileDir + "/" + dirName));
            String msg = "so_file_not_exists:" + libFullPath;
            errorBuilder.append(msg);

            Map<String, String> extMap = new HashMap<>();
            SafeCollections.put(extMap, "exception", msg);

            // error，so文件未就绪上报
            ReportManager.getInstance().reportLoadResult(libName, true, 3, extMap);

            return false;
        }

        ReportEvent soLoadInfoEvent = null;
        boolean isSuc = false;

        try {
            long tm = SystemClock.elapsedRealtime();
            Logger2.i("Pdd.PddSOLoader", "now use System.load %s", libFullPath);
            // Short mode loads under loadLock. With symlinks enabled, the file is loaded through a
            // link and a type-7 event records how the link was made; otherwise dependency paths
            // are installed and the real path is loaded.
            if (isShortMode()) {
                synchronized (loadLock) {
                    boolean symlinkEnabled = SoUtil.isSymlinkEnabled();
                    if (symlinkEnabled) {
                        soLoadInfoEvent = new ReportEvent(libName, 7);
                        soLoadInfoEvent.putString("type", "symlink_create");
                        soLoadInfoEvent.putString("so_name", libName);
                    }

                    //软连接模式下，这里就不需要查找依赖路径了
                    if (!symlinkEnabled) {
                        String soDepenErr = SoUtil.installDependencyPaths(PddSoLoader.class.getClassLoader(), libName);
                        if (!TextUtils.isEmpty(soDepenErr)) {
                            errorBuilder.append("soDepenErr:").append(soDepenErr);
                        }
                    }
                    performSystemLoad(libFullPath, soLoadInfoEvent);
                }
            } else {
                // Normal mode brackets the load with a sign file, created before the load and
                // removed after it succeeds. If System.load throws, deleteSignAfterLoad is skipped
                // and the sign remains, so the next attempt verifies MD5 before loading this
                // directory again.
                checkLibSignBeforeLoad(fileDir, dirName, libName);
                performSystemLoad(libFullPath, (ReportEvent) null);
                deleteSignAfterLoad(fileDir, dirName, libName);
            }

            Logger2.i("Pdd.PddSOLoader", "libFullPath:%s load succ", libFullPath);
            long cost = SystemClock.elapsedRealtime() - tm;
            libLoadTimes.put(libName, cost);
            // updateSoUuid receives the version directory, where a uuid_ file is looked for.
            updateSoUuid(fileDir + "/" + dirName, libName);
            isSuc = true;
        } catch (Throwable error) {
            errorBuilder.append("loadDynamicSOImpl th:" + error);
            Map<String, String> extMap = new HashMap<>();;
            SafeCollections.put(extMap, "exception", libName + ":" + error);

            // error，so加载异常上报
            ReportManager.getInstance().reportLoadResult(libName, true, 3, extMap);
        }

        // The symlink event is dispatched whether or not the load succeeded, so a failed link is
        // reported too.
        if (soLoadInfoEvent != null) {
            ReportManager.getInstance().dispatch(soLoadInfoEvent);
        }

        if (isSuc) {
            libFullPathBuilder.append(libFullPath);

            SafeCollections.put(libLoadedPaths, libName, libFullPath);
            // success
            ReportManager.getInstance().reportLoadResult(libName, true, 1, null);
        } else {
            Logger2.e("Pdd.PddSOLoader", "loadDynamicSOImpl:%s load failed, err:%s", libFullPath, errorBuilder);
            // A failed load removes the directory only when its MD5 no longer matches; an intact
            // file is kept for a later attempt.
            if (!SoUtil.checkFileMd5(dirName, libFullPath)) {
                Logger2.e("Pdd.PddSOLoader", "loadDynamicSOImpl md5 checked failed:%s", libFullPath);
                deleteRecursively(new File(fileDir + "/" + dirName));
            }
        }
        return isSuc;
    }

    /**
     * Without an event, the file is loaded directly. With one, a symlink with the library file's
     * name is created in SoUtil.getSymlinkDirPath() and loaded instead, and the event collects the
     * link outcome for reporting.
     */
    private static void performSystemLoad(String libFullPath, ReportEvent soLoadInfoEvent) throws Throwable {
        if (soLoadInfoEvent != null) {
            File libFile = new File(libFullPath);
            File linkFile = new File(SoUtil.getSymlinkDirPath(), libFile.getName());
            // load 之前先创建 symlink
            String errMsg = null;
            boolean result = false;
            boolean linkEquals = false;

            String path = linkFile.getAbsolutePath();
            // Locking on the interned path string makes threads in this process that target the
            // same link name take the same monitor, so link creation and the already-exists
            // handling do not interleave.
            synchronized (path.intern()) {
                try {
                    result = SoUtil.createSymbolicLink(path, libFullPath);
                } catch (Exception e) {
                    Logger2.e("Pdd.PddSOLoader", "performSystemLoad err", e);
                    errMsg = Log.getStackTraceString(e);
                    // 兜底，如果文件已存在，则检查一下链接的目标文件是否是我们期望的目标
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && e instanceof FileAlreadyExistsException ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof ErrnoException &&
                                    errMsg != null && errMsg.contains("File exists")) {
                        String canonicalPathTarget = linkFile.getCanonicalFile().getAbsolutePath();
                        String canonicalPath = libFile.getCanonicalFile().getAbsolutePath();
                        linkEquals = TextUtils.equals(canonicalPathTarget, canonicalPath);
                        Logger2.i("Pdd.PddSOLoader", "performSystemLoad: " +
                                "equals: " + linkEquals +
                                "\nlinkCanonicalPath: " + canonicalPathTarget +
                                "\ntargetCanonicalPath: " + canonicalPath);
                        soLoadInfoEvent.putString("already_equals", String.valueOf(linkEquals));
                        soLoadInfoEvent.putError("link_canonical_path", canonicalPathTarget);
                        soLoadInfoEvent.putError("target_canonical_path", canonicalPath);
                        // 创建软链时发现文件已存在，尝试在so目录下重新创建一个临时软链并重命名回去
                        if (!linkEquals) {
                            // The link exists but points elsewhere, so a fresh link is made in the
                            // so directory under a name made unique by process and time, then
                            // renamed over the old one; if the rename fails, the temporary link is
                            // deleted.
                            boolean retryResult = false;
                            boolean renameResult = false;
                            try {
                                File tmpFile = new File(PddSoLoader.getSoDirPath(), libFile.getName() +
                                        "_" + FileUtils.getProcessName() + "_" + System.currentTimeMillis() + ".tmp");
                                retryResult = SoUtil.createSymbolicLink(tmpFile.getAbsolutePath(), libFullPath);
                                if (retryResult) {
                                    // 直接使用 renameTo 进行替换，失败则清理临时文件
                                    renameResult = tmpFile.renameTo(linkFile);
                                    if (!renameResult) {
                                        deleteRecursively(tmpFile);
                                    }
                                }
                            } catch (Exception retryException) {
                                Logger2.e("Pdd.PddSOLoader", "performSystemLoad retry err", retryException);
                                soLoadInfoEvent.putError("retry_err_msg", Log.getStackTraceString(retryException));
                            }
                            soLoadInfoEvent.putString("retry_status", String.valueOf(retryResult));
                            soLoadInfoEvent.putString("rename_status", String.valueOf(renameResult));
                            // 再次检查一下文件是否存在
                            soLoadInfoEvent.putString("recheck_status", String.valueOf(linkFile.exists()));
                        }
                    }
                }
            }
            // File.exists follows the link, so the check below fails if the link is missing or
            // dangling, and linkEquals lets an equal pre-existing link through. A true result
            // alone does not pass: a created link that does not resolve still throws, with an
            // ext_msg note.
            if (errMsg != null) {
                soLoadInfoEvent.putError("err_msg", errMsg);
            }
            // 如果最终仍未成功，则抛出异常
            if (!linkFile.exists() && !linkEquals) {
                soLoadInfoEvent.putString("status", "fail");
                if (result) {
                    soLoadInfoEvent.putError("ext_msg", "createLink not equals exists");
                }
                throw new UnsatisfiedLinkError("create symbolic link err " + errMsg);
            }
            // In short mode, SoUtil.installSymlinkPath runs on this class's loader before the link
            // is loaded; the caller already holds loadLock.
            if(isShortMode()) {
                SoUtil.installSymlinkPath(PddSoLoader.class.getClassLoader());
            }
            soLoadInfoEvent.putString("status", "success");
            System.load(linkFile.getAbsolutePath());
        } else {
            System.load(libFullPath);
        }
    }

    /**
     * Returns mode 2 when SoInfoLazyV2.config exists, otherwise 1 when an SoInfoExactlyV2 file
     * exists with either suffix, otherwise 0. The lazy file wins when both exist.
     */
    private static int parseSoInfoMode() {
        int ret = 0;
        if (SafeCollections.exists(new File(getSoDirPath(), "SoInfoLazyV2.config"))) {
            ret = 2;
        } else if (SafeCollections.exists(new File(getSoDirPath(), "SoInfoExactlyV2.config")) ||
                SafeCollections.exists(new File(getSoDirPath(), "SoInfoExactlyV2" + BuildInSoFixManager.getExactlyV2Suffix()))) {
            ret = 1;
        }
        Logger2.i("Pdd.PddSOLoader", "optParseSoInfo:" + ret);
        return ret;
    }

    /**
     * Locks on the interned string <libName>_sign, the same monitor deleteSignAfterLoad uses, so
     * creating, checking and removing one library's sign file do not overlap in this process. A
     * failed MD5 check deletes the version directory, sends an error report and throws, and
     * loadDynamicSoImpl catches that as a load failure.
     */
    private static void checkLibSignBeforeLoad(String fileDir, String dirName, String libName) throws Throwable {
        String lockName = (libName + "_sign").intern();
        synchronized (lockName) {
            String libDir = fileDir + "/" + dirName;
            String libFullPath = libDir + "/lib" + libName + ".so";
            File checkFile = new File(libDir + "/" + libName + "_sign");
            boolean checkFileExists = checkFile.exists();
            Logger2.i("Pdd.PddSOLoader", "before lib:%s load check sign file in libDir: %s, exist: %s", libName, libDir, checkFileExists);

            // 没有签名文件则创建，有则先校验md5
            if (!checkFileExists) {
                boolean ret = false;
                try {
                    // A failure to create the file is only logged; the load still goes ahead.
                    ret = checkFile.createNewFile();
                } catch (IOException e) {
                    Logger2.i("Pdd.PddSOLoader", "create check sign file in libDir: %s, failed: %s", libDir, Log.getStackTraceString(e));
                }
                Logger2.i("Pdd.PddSOLoader", "before lib:%s load create sign file in libDir: %s, suc: %s", libName, libDir, ret);
            } else {
                Logger2.i("Pdd.PddSOLoader", "before lib:%s load, check md5 start", libName);
                boolean result = SoUtil.checkFileMd5(dirName, libFullPath);
                Logger2.i("Pdd.PddSOLoader", "before lib:%s load, check md5 end, suc: %s", libName, result);
                if (!result) {
                    deleteRecursively(new File(libDir));

                    Map<String, String> extMap = new HashMap<>();
                    extMap.put("libName", libName);
                    extMap.put("libFullPath", libFullPath);

                    ErrorReportParams report = new ErrorReportParams.Builder()
                            .module(30117)
                            .errorCode(1009)
                            .errorMsg("before load check md5 failed")
                            .payload(extMap)
                            .build();
                    EventTracker.instance().report(report);
                    throw  new Exception("delete so dir file before load, because check lib:%s md5 failed" + libName);
                }
            }
        }

    }

    /**
     * Runs only after a successful System.load; removing the file tells the next
     * checkLibSignBeforeLoad that this directory loaded cleanly and needs no MD5 check.
     */
    private static void deleteSignAfterLoad(String fileDir, String dirName, String libName) {
        String libDir = fileDir + "/" + dirName;
        synchronized ((libName + "_sign").intern()) {
            // 加载成功后删除签名文件
            File checkFile = new File(libDir + "/" + libName + "_sign");

            boolean checkFileExists = SafeCollections.exists(checkFile);
            boolean ret = false;
            if (checkFileExists) {
                deleteRecursively(checkFile);
                ret = true;
            }

            Logger2.i("Pdd.PddSOLoader", "after lib:%s load sign file exist: %s, delete suc: %s, in libDir: %s", libName, checkFileExists, ret, libDir);

        }
    }

    /**
     * Scans the version directory for the first file, in listing order, named uuid_<id> and caches
     * <id> for lib<name>.so; uuid_ab12 gives ab12. An unlistable directory returns without caching
     * anything, while no match or an exception caches null.
     */
    private static void updateSoUuid(String fileDir, String libName) {
        try {
            File dir = new File(fileDir);
            File[] files = dir.listFiles();
            if (files == null) return;

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String fileName = file.getName();
                if (TextUtils.isEmpty(fileName)) continue;
                if (fileName.startsWith("uuid_")) {
                    String uuid = fileName.substring(5);
                    ApmContext.getInstance().cacheSoUuid("lib" + libName + ".so", uuid);
                    Logger2.i("Pdd.PddSOLoader", "Papm.updateSoUuid dir%s, lib:%s, uuid:%s", fileDir, libName, uuid);
                    return;
                }
            }
        } catch (Exception e) {
            Logger2.e("Pdd.PddSOLoader", "updateUUID err:" + e);
        }
        ApmContext.getInstance().cacheSoUuid("lib" + libName + ".so", null);
    }


    /**
     * The public setters write the maps directly without triggering initSoInfo.
     */
    public static void putLibToVersion(String libName, String libVersion) {
        SafeCollections.put(libToVersion, libName, libVersion);
    }

    /**
     * Every read goes through initSoInfo, so the first access parses the so-info mode, and in mode
     * 1 a name missing from the map is parsed on demand.
     */
    private static Map<String, String> getLibToVersion(String libName) {
        initSoInfo(libName);
        return libToVersion;
    }

    public static void putLibVersionCandidates(String libName,String libVersion) {
        SafeCollections.put(libToVersionCandidates, libName, libVersion);
    }

    private static Map<String, String> getLibVersionCandidates(String libName) {
        initSoInfo(libName);
        return libToVersionCandidates;
    }

    private static void initSoInfo(final String libName) {
        // soInfoMode is volatile and is read once into a local. -1 means not yet parsed. After the
        // first successful parse the mode stays fixed, and no later call parses the mode again.
        int localVar = soInfoMode;

        if (localVar == -1) {
            localVar = parseSoInfoMode();
            if (localVar == 1) {
                // In mode 1 each library is parsed by name when first requested; in mode 2 the
                // whole map is initialised.
                SoBuildInfoMap.parseSoBuildInfoByName(libName);
            } else if (localVar == 2) {
                SoBuildInfoMap.init();
            }

            soInfoMode = localVar;
        } else if (localVar == 1 && !TextUtils.isEmpty(libName) && !libToVersion.containsKey(libName)) {
            SoBuildInfoMap.parseSoBuildInfoByName(libName);
        }

    }

    /**
     * Thin delegate to BlackVersionConfig; the boolean is passed through unchanged, as in
     * clearLibFlag below.
     */
    public static void setLibFlag(String libName, boolean value) {
        BlackVersionConfig.setDynamicSoBlackAb(libName, value);
    }

    public static void clearLibFlag(String libName, boolean value) {
        BlackVersionConfig.setDynamicSoBlackConfig(libName, value);
    }

    /**
     * Returns true when libVersion is on the library's black-version list, which is the opposite
     * of a usable version.
     */
    public static boolean checkLibVersion(String libName, String libVersion, String msg) {
        List<String> blackVersions = BlackVersionConfig.getBlackVersions(libName);
        return BlackVersionConfig.isBlackVersionByCode(libVersion, libName, blackVersions, msg);
    }

    /**
     * Adds to whatever set is currently installed, including one passed to setBuildInSoSet, since
     * that method stores the caller's set itself.
     */
    @Deprecated
    public static void addBuildInSo(String libName) {
        buildInSoSet.add(libName);
    }

    /**
     * Replaces the reference; the volatile field makes the new set visible to other threads.
     */
    public static void setBuildInSoSet(Set<String> buildInSoSet) {
        PddSoLoader.buildInSoSet = buildInSoSet;
    }

    /**
     * Visits children before their parent directory and passes each one to StorageUtils.checkDir
     * with this class's tag. A directory whose listing fails is left untouched, and a plain file
     * that does not exist is skipped.
     */
    public static void deleteRecursively(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            File[] files = fileOrDir.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteRecursively(child);
            }
            StorageUtils.checkDir(fileOrDir, "com.melvetor.android.common.util.PddSOLoader");
        } else if (SafeCollections.exists(fileOrDir)){
            StorageUtils.checkDir(fileOrDir, "com.melvetor.android.common.util.PddSOLoader");
        }
    }




}
