/*
 * Keeps native libraries (.so files) in the loader's so directory in step with the build's so info
 * and with components served by VitaManager, and fetches them on demand. checkMainSoComponents
 * prunes stray files, invalid directories and stale components, queues asset unpacks on the thread
 * pool, then runs checkFileReady for each library. checkFileReady places a component's so into a
 * directory named lib{so}_{virtualVersion}_{md5}, either by copy and rename or by
 * VitaManager.moveComp. checkAndFetchSo first unpacks asset-packed libraries that are not ready,
 * reports through onLocalSoCheckEnd, then starts a component fetch whose loader and fetcher events
 * become SoFetchCallback calls. Concurrent unpacks of one so are held back by an in-process name
 * set, a per-name interned lock and a start time in multi-process MMKV.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.IoUtils;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.CompUpdateListener;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.callback.IFileCopier;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.MmkvBuilder;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.ProcessMode;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.telephony.TelephonyInfoApiAdapter;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.OperatorLock;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.sevenz.SevenZipEntry;
import xmg.mobilebase.sevenz.SevenZipInputStream;

/**
 * Every field here is static, so all callers in the process share the asset list cache, the
 * in-flight set, the stored-time record, the listener flag and the locks.
 */
public class DynamicSOTask {

    /**
     * checkUnpackAssetsSo results: 0 means the so is in place, -1 means the unpack failed or the
     * so has no asset info, and -2 means checkLibVersion flagged the version, so no unpack is
     * tried. Any positive value means another unpack is already running: 1 when it runs in this
     * process, or the milliseconds since another process stored its start time.
     */
    private static final long UNPACK_SUCCESS = 0L;
    private static final long UNPACK_FAIL = -1L;
    private static final long NOT_NEED_UNPACK = -2L;
    /**
     * Default total wait in milliseconds for an asset unpack in checkAndFetchSo, and also the
     * delay between polls in loopCheckSoReady.
     */
    private static final long WAITING_UNPACK_TIMEOUT = 20000L;

    /**
     * Set by the first checkUnpackAssetsSo call in a process that gets past the in-flight guard.
     * In the main process that call clears every stored unpack start time once, so a record left
     * by an earlier run of the app cannot make this run wait for an unpack that no longer exists.
     */
    private static volatile boolean restartChecked;

    /**
     * Receives per-library outcomes from checkAndFetchSo. Calls come from pool tasks, directly
     * from the loader listener or from the VitaManager fetch callback, so implementations must not
     * assume any one thread.
     */
    public interface SoFetchCallback {
        /**
         * The default drops the error code and forwards to onSoFail, so an implementer that only
         * overrides onSoFail still receives every failure.
         */
        default void onSoFailWithCode(String name, String errMsg, DynamicSoErrorCode errorCode) {
            onSoFail(name, errMsg);
        }

        void onSoReady(String name);

        void onSoFail(String name, String errMsg);

        /**
         * Called once per checkAndFetchSoImpl run, with whether every type-4 library that was not
         * ready got unpacked, and with the type-4 names found ready. The default does nothing.
         */
        default void onLocalSoCheckEnd(boolean allLocalReady, List<String> localReadyLibNameList) {

        }
    }

    /**
     * Filled lazily by getAssetsSoList with build infos of type 4, the same type that
     * checkAndFetchSoImpl unpacks from assets. It is volatile so that the double-checked read
     * below sees a fully published list.
     */
    private static volatile List<SoBuildInfo> assetsSoList;
    private static final Object assetsLock = new Object();

    /**
     * Holds the names whose asset unpack is running in this process. When add() returns false, the
     * caller learns that an unpack is already in flight and gets 1 back. A name is removed on
     * success, on failure, or when a recent cross-process record defers the work.
     */
    private static final Set<String> unpackingSoNames = new CopyOnWriteArraySet<>();

    /**
     * Double-checked lazy init. The unlocked read keeps later calls lock-free, and the second read
     * under assetsLock stops two first callers from both loading the list.
     */
    private static List<SoBuildInfo> getAssetsSoList() {
        if (assetsSoList == null) {
            synchronized (assetsLock) {
                if (assetsSoList == null) {
                    assetsSoList = SoBuildInfoMap.getInfosByType(4);
                }
            }
        }
        return assetsSoList;
    }

    /**
     * Returns only the names of subdirectories of the so directory, creating that directory when
     * it is missing. Plain files such as .tmp files are left out. The array is empty when the
     * loader has no so path or when listing fails.
     */
    static String[] getSoDirNames() {
        String parentDir = PddSoLoader.getSoDirPath();
        if (parentDir == null) {
            Logger.error("Pdd.DynamicSOTask", "getSoDirs parentDir is null");
            return new String[]{};
        }
        File dir = new File(parentDir);
        if (!SafeCollections.exists(dir)) {
            dir.mkdirs();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return new String[]{};
        }
        List<String> res = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                res.add(file.getName());
            }
        }
        return res.toArray(new String[SafeCollections.size(res)]);
    }

    /**
     * Startup pass over every so in the build info. Order matters: stray files and invalid
     * directories are removed first, so removeOldSoComponents and checkFileReady start from a
     * pruned directory. Asset unpacks are only queued on the pool, and the directory list is read
     * again after the removals before each so is checked.
     */
    public static void checkMainSoComponents() {
        String parentDir = PddSoLoader.getSoDirPath();
        if (parentDir == null) {
            Logger.error("Pdd.DynamicSOTask", "checkMainSoComponent parentDir is null");
            return;
        }
        // Works on a copy of the map keyed by component unique name. When the build has no so
        // info, it returns before doing any cleanup.
        Map<String, SoBuildInfo> soMap = new HashMap<>(SoBuildInfoMap.getInfoByUniqueName());
        if (soMap.isEmpty()) {
            return;
        }
        String[] soDirNameList = getSoDirNames();
        removeOldSoFiles();
        removeInvalidSoDirs(parentDir, soDirNameList, soMap);

        removeOldSoComponents(soMap);

        List<SoBuildInfo> assetsSos = getAssetsSoList();
        if (!assetsSos.isEmpty()) {
            Iterator iterator = SafeCollections.iterator(assetsSos);
            while (iterator.hasNext()) {
                SoBuildInfo soInfo = (SoBuildInfo) iterator.next();
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#checkUnpackAssetsSo",
                        () -> unpackAssetsSoAsync(soInfo));
            }
        }
        // Listed again because removeInvalidSoDirs may have deleted entries from the first
        // listing. The unpacks queued above run asynchronously, so their directories may or may
        // not appear here.
        soDirNameList = getSoDirNames();

        for (SoBuildInfo soInfo : soMap.values()) {
            // Type 2 turns on the mainUpdate pruning in selectLocalSoDir. Type 4 is passed as
            // checkFileReady's moveComp, which makes non-prefix directories of that so get queued
            // and deleted when the check ends.
            boolean mainUpdate = soInfo.soBuildType == 2;
            boolean firstCheck = soInfo.soBuildType == 4;
            checkFileReady(parentDir, soDirNameList, soInfo, mainUpdate, firstCheck);
        }
    }

    /**
     * Runs on a pool thread with fromInit true. The error text is gathered into a fresh builder
     * and reaches only the failure reports made inside checkUnpackAssetsSo.
     */
    private static void unpackAssetsSoAsync(SoBuildInfo soInfo) {
        checkUnpackAssetsSo(soInfo.soName, true, new StringBuilder());
    }

    /**
     * Deletes a directory when its name does not parse to a so name, when it is missing, empty or
     * unreadable, when its so name matches no build info's soName, or when it holds no lib{so}.so.
     * For example, libfoo_3_ followed by 32 characters, holding only a version_3 file, is removed
     * because libfoo.so is absent.
     */
    private static void removeInvalidSoDirs(String parentDir, String[] soDirNames, Map<String, SoBuildInfo> soMap) {
        // 清除失效的dir
        for (String soDirName : soDirNames) {
            boolean isValid = false;
            String soName = getSoNameFromDir(soDirName);
            String dirPath = parentDir + "/" + soDirName;
            File dirFile = new File(dirPath);
            File[] files = dirFile.listFiles();
            // A directory that listFiles cannot read returns null here and is treated like an
            // empty one, so it is deleted and not inspected further.
            if (soName == null || !SafeCollections.exists(dirFile) || files == null || files.length == 0) {
                Logger.info("Pdd.DynamicSOTask",
                        "removeInvalidSoDir del fileList is empty or invalid filename format:%s", dirPath);
                PddSoLoader.deleteRecursively(new File(dirPath));
                continue;
            }
            // This is a linear scan on soName, because soMap is keyed by unique name and not by so
            // name.
            for (SoBuildInfo info : soMap.values()) {
                if (TextUtils.equals(info.soName, soName)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                Logger.info("Pdd.DynamicSOTask",
                        "removeInvalidSoDir del, not valid（old rename）:%s", dirPath);
                PddSoLoader.deleteRecursively(new File(dirPath));
            }

            // The expected file name is rebuilt from the parsed so name: for directory libfoo_3_…
            // the directory must contain libfoo.so.
            boolean containSo = false;
            for (File file : files) {
                if (SafeCollections.equals("lib" + soName + ".so", file.getName())) {
                    containSo = true;
                    break;
                }
            }
            if (!containSo) {
                Logger.info("Pdd.DynamicSOTask",
                        "removeInvalidSoDir del, dir not contains so file, dir:%s, paths.size:%s", dirPath,
                        files.length);
                PddSoLoader.deleteRecursively(new File(dirPath));
            }
        }
    }

    /**
     * Held while callback tasks are posted to the pool and while checkAndFetchSoImpl builds its
     * pending list and registers its loader listener. Submissions of ready or failure tasks
     * therefore happen either before or after that whole block, never in the middle of it.
     */
    private static final Object callbackLock = new Object();
    /**
     * Looks only at installed components whose unique name starts with one of three library
     * prefixes and whose private properties hold a virtualVersion. Components absent from soMap
     * are uninstalled entirely. With the A/B flag on, a component present in soMap is uninstalled
     * at its own version only when its virtualVersion differs from the build's and
     * DynamicSoHelper.isLocalVersionNewer reports it as newer. On JSON parse errors the component
     * is logged and left alone.
     */
    private static void removeOldSoComponents(Map<String, SoBuildInfo> soMap) {
        // 卸载不在当前so构建信息中的so组件
        List<String> toUninstallList = new ArrayList<>();
        // With an empty map, every library component found below would count as absent and be
        // uninstalled, so the method returns before scanning.
        if (soMap.isEmpty()) {
            return;
        }
        List<Pair<String, String>> comps = new ArrayList<>();
        boolean opt = AbTestManager.getBoolean("dynamic_so_opt_remove_so_comp_in_vita_7130", false);
        Iterator iterator = SafeCollections.iterator(VitaManager.get().getAllLocalCompInfo());
        while (iterator.hasNext()) {
            LocalComponentInfo info = (LocalComponentInfo) iterator.next();
            // Components without private properties cannot carry a virtualVersion and are never
            // touched here.
            if (TextUtils.isEmpty(info.privateProperties)) {
                continue;
            }
            if (info.uniqueName.startsWith("com.valdanor.pinduoduo.lib") || info.uniqueName.startsWith("com.valdanor.pinduoduo.v7alib")
                    || info.uniqueName.startsWith("com.valdanor.pinduoduo.v64lib")) {
                try {
                    JSONObject json = new JSONObject(info.privateProperties);
                    String vVersionFromPrivate = json.optString("virtualVersion");
                    if (TextUtils.isEmpty(vVersionFromPrivate)) {
                        continue;
                    }
                    // A component known to the build is never uninstalled outright; only the
                    // version-specific removal below can apply to it.
                    if (soMap.containsKey(info.uniqueName)) {
                        SoBuildInfo soInfo = SafeCollections.get(soMap, info.uniqueName);
                        if (opt && soInfo != null && !TextUtils.equals(vVersionFromPrivate, soInfo.virtualVersion)
                                && DynamicSoHelper.isLocalVersionNewer(info, soInfo)) {
                            Logger.info("Pdd.DynamicSOTask", "removeOldSoComponent:%s, because component big version:%s larger then so info version:%s",
                                    info.uniqueName, info.version, soInfo.version);
                            comps.add(new Pair<>(info.uniqueName, info.version));
                            SoMonitorReporter.reportDelBigVersion(info.uniqueName, info.version,
                                    soInfo.version, vVersionFromPrivate, soInfo.virtualVersion);
                        }
                        continue;
                    }
                    Logger.info("Pdd.DynamicSOTask", "removeOldSoComponent :%s, privateProperties:%s",
                            info.uniqueName, info.privateProperties);
                    toUninstallList.add(info.uniqueName);
                } catch (JSONException e) {
                    Logger.info("Pdd.DynamicSOTask", "removeOldSoComponent e:%s",
                            Log.getStackTraceString(e));
                }
            }
        }
        // Uninstalls by name run only after the scan over getAllLocalCompInfo has finished.
        Iterator uninstallIterator = SafeCollections.iterator(toUninstallList);
        while (uninstallIterator.hasNext()) {
            String vitaCompName = (String) uninstallIterator.next();
            VitaManager.get().uninstallComp(vitaCompName);
        }

        // Version-specific uninstalls for the pairs collected above. A pair with an empty name or
        // an empty version is skipped.
        if (opt) {
            Logger.info("Pdd.DynamicSOTask", "removeOldSoComponent opt size=" + SafeCollections.size(comps));
            Iterator compIterator = SafeCollections.iterator(comps);
            while (compIterator.hasNext()) {
                Pair<String, String> comp = (Pair<String, String>) compIterator.next();
                if (comp == null || TextUtils.isEmpty(comp.first) || TextUtils.isEmpty(comp.second)) {
                    continue;
                }
                if (comp.first != null) {
                    VitaManager.get().uninstallComp(comp.first, comp.second);
                }
            }
        }
    }

    /**
     * Deletes plain files at the top of the so directory and never touches subdirectories. Three
     * kinds are kept: .tmp files modified less than 10 * 3600000 + 1000 = 36,001,000 ms (ten hours
     * and one second) ago, such as the temp files written during unpacking; files ending in
     * BuildInSoFixManager's exact suffix; and .config files. A .tmp file last touched eleven hours
     * ago is deleted.
     */
    private static void removeOldSoFiles() {
        String parentDir = PddSoLoader.getSoDirPath();
        if (parentDir == null) {
            return;
        }
        File parentFile = new File(parentDir);
        if (!SafeCollections.exists(parentFile)) {
            return;
        }
        File[] fileList = parentFile.listFiles();
        if (fileList == null) {
            return;
        }
        // Files with this suffix are skipped below, so whatever BuildInSoFixManager stores under
        // it survives the cleanup.
        String includeExt = BuildInSoFixManager.getExactlyV2Suffix();
        for (File file : fileList) {
            if (!file.isFile()) {
                continue;
            }
            if (file.getName().endsWith(".tmp")
                    && System.currentTimeMillis() - file.lastModified() < 10 * 3600000 + 1000) {
                continue;
            }
            if (file.getName().endsWith(includeExt)) {
                continue;
            }
            if (file.getName().endsWith(".config")) {
                continue;
            }
            // The delete result is only logged; a file that cannot be deleted stays and is tried
            // again on the next startup pass.
            boolean delete = StorageUtils.deleteFile(file, "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
            Logger.info("Pdd.DynamicSOTask", "removeOldSoFile file:%s, delete:%s",
                    file.getAbsolutePath(), delete);
        }
    }

    /**
     * Makes registerCompUpdateListener add its VitaManager listener once per process. It is set
     * inside the class lock, the same monitor that the static synchronized checkFileReady uses.
     */
    private static volatile boolean compUpdateListenerRegistered;

    /**
     * Once per process, installed or updated so components are checked and moved into the so
     * directory as soon as the engine has them, which reports the so ready to waiting fetches.
     */
    private static void registerCompUpdateListener() {
        if (compUpdateListenerRegistered) {
            return;
        }
        synchronized (DynamicSOTask.class) {
            if (compUpdateListenerRegistered) {
                return;
            }
            compUpdateListenerRegistered = true;
        }
        VitaManager.get().addOnCompUpdateListener(new CompUpdateListener() {
            @Override
            public void onCompInstall(String compId, String version, boolean newDirComp) {
                DynamicSOTask.onCompUpdated(compId, version);
            }

            @Override
            public void onCompUpdated(String compId, String prevVersion, String currentVersion, boolean newDirComp) {
                DynamicSOTask.onCompUpdated(compId, currentVersion);
            }
        });
    }

    /**
     * Entry point for component installs and updates, from the listener and from outside. Names
     * unknown to the build info are ignored, and vitaVersion is only logged. The check runs with
     * mainUpdate and moveComp both false, so other directories of the so are only logged, not
     * deleted. When a usable directory results, BuildInSoFixManager marks the so for cold start
     * with reason CompUpdate.
     */
    public static void onCompUpdated(String libName, String vitaVersion) {
        SoBuildInfo soInfo = SafeCollections.get(SoBuildInfoMap.getInfoByUniqueName(), libName);
        if (soInfo == null) {
            Logger.warn("Pdd.DynamicSOTask", "onCompUpdated local not exit:%s", libName);
            return;
        }
        String parentDir = PddSoLoader.getSoDirPath();
        if (parentDir == null) {
            Logger.error("Pdd.DynamicSOTask", "onCompUpdated parentDir is null");
            return;
        }
        Logger.info("Pdd.DynamicSOTask", "onCompUpdated:%s, vVersion:%s, version:%s", soInfo.uniqueName,
                soInfo.virtualVersion, vitaVersion);
        String[] soDirNameList = getSoDirNames();
        // A fresh directory listing is taken, because earlier checks or unpacks may have changed
        // the directory since startup.
        boolean isReady = checkFileReady(parentDir, soDirNameList, soInfo, false, false);
        if (isReady) {
            BuildInSoFixManager.markColdStartSo(soInfo.soName, "CompUpdate");
        }
    }

    private static MmkvSharedPreferences prefsStorage;
    /**
     * Multi-process MMKV store named dynamic_so, so an unpack start time written by one process
     * can be read by the others. It is created on first use.
     */
    public static MmkvSharedPreferences getPrefsStorage() {
        if (prefsStorage == null) {
            prefsStorage = new MmkvBuilder(ConfigType.HX, "dynamic_so").setProcessMode(ProcessMode.multiProcess).build();
        }
        return prefsStorage;
    }

    /**
     * String.intern returns one shared instance for each distinct text. Every caller for so foo
     * therefore synchronizes and waits on the same foo_unzip_assets object that onUnpackSuccess
     * notifies.
     */
    private static Object getUnzipLock(String soName) {
        return (soName + "_unzip_assets").intern();
    }

    /**
     * Decides whether an asset-packed so must be unpacked, and unpacks it. The checkLibVersion
     * test runs before the ready test, so a flagged version returns -2 even when a matching
     * directory exists. A ready directory returns 0, and an unpack already in flight returns a
     * positive value. Otherwise the archive is unpacked, the result is passed to
     * MemSoUnpacker.retryMemSoUnpack, and that call's value is returned.
     */
    private static long checkUnpackAssetsSo(String soName, boolean fromInit, StringBuilder errorBuilder) {
        String parentDir = PddSoLoader.getSoDirPath();
        String[] soDirNames = getSoDirNames();
        List<SoBuildInfo> assetsSOMap = getAssetsSoList();
        Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo , fromInit:%s, soName:%s, assetsSOMap.size:%s", fromInit, soName, SafeCollections.size(assetsSOMap));
        SoBuildInfo soInfo = null;
        Iterator iterator = SafeCollections.iterator(assetsSOMap);
        while (iterator.hasNext()) {
            SoBuildInfo info = (SoBuildInfo) iterator.next();
            if (TextUtils.equals(info.soName, soName)) {
                soInfo = info;
                break;
            }
        }
        if (soInfo == null) {
            Logger.error("Pdd.DynamicSOTask", "checkUnpackAssetsSo not found soInfo:%s", soName);
            return UNPACK_FAIL;
        }
        String assetsSoDirName = null;
        boolean assetsSoReady = false;
        // An existing directory is matched only when the loader already reports the so ready. Its
        // name must carry the build's virtualVersion in the second-to-last _ segment.
        if (PddSoLoader.checkSoReady(NewBaseApplication.getContext(), soName)) {
            for (String soDirName : soDirNames) {
                String localSoName = getSoNameFromDir(soDirName);
                if (localSoName == null) {
                    continue;
                }
                String[] parts = SafeCollections.split(soDirName, "_");
                // getSoNameFromDir returned non-null, which needs at least three parts, so this
                // index is in range. For libfoo_5_ followed by 32 characters, the version read
                // here is 5.
                String version = parts[parts.length - 2];
                if (SafeCollections.equals(soInfo.soName, localSoName) && SafeCollections.equals(soInfo.virtualVersion, version)) {
                    assetsSoDirName = soDirName;
                    break;
                }
            }

            if (assetsSoDirName == null) {
                Logger.info("Pdd.DynamicSOTask",
                        "checkUnpackAssetsSo:%s, soDirName is null!!!", soInfo.soName);
            } else if (isLowerVersion(parentDir + "/" + assetsSoDirName, soInfo.version)) {
                Logger.info("Pdd.DynamicSOTask",
                        "checkUnpackAssetsSo del latter, lowerVersion to assests so:%s", assetsSoDirName);
            } else {
                assetsSoReady = true;
            }
        }

        // Blocked versions stop here without touching the in-flight set or the stored start time.
        if (PddSoLoader.checkLibVersion(soName, soInfo.version, "checkUnpackAssetsSo")) {
            Logger.warn("Pdd.DynamicSOTask", "checkUnpackAssetsSo isBlackVersion soInfo:%s,version:%s", soName, soInfo.version);
            return NOT_NEED_UNPACK;
        }
        if (assetsSoReady) {
            Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo no need to unPack:%s", soName);
            return 0;
        }

        // Only one unpack per so runs in this process; a second caller gets 1 and is expected to
        // wait on the unzip lock.
        if (!unpackingSoNames.add(soName)) {
            Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo just unpacking!!-- %s", soName);
            return 1;
        }

        if (!restartChecked) {
            restartChecked = true;
            if (ProcessState.isMainProcess()) {
                Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo reset unpacking time by restart app %s", soName);
                getPrefsStorage().clear();
            }
        }
        // The start time stored by any process for this so, or -1 when none is stored.
        long lastTime = getPrefsStorage().getLong("unpacking_assetsso_time_" + soName, -1L);
        long differ = System.currentTimeMillis() - lastTime;
        // A record written in the same millisecond gives 0, which callers would read as success.
        // Setting it to 2 keeps the value positive, so it is still treated as in flight.
        if (differ == 0) {
            differ = 2;
        }
        // Another unpack started less than 10000 ms ago, so the elapsed time is returned. For a
        // start 3000 ms ago, 3000 is returned, and waitForUnpackResult then waits 20000 - 3000 =
        // 17000 ms by default. A negative difference from a clock moved back, or an older record,
        // falls through to a fresh unpack.
        if (lastTime != -1 && differ > 0 && differ < 10000) {
            Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo just unpacking before:%s, %s", differ, soName);
            unpackingSoNames.remove(soName);
            return differ;
        }
        // The process name and current time in the temp name keep processes and attempts from
        // sharing a file. removeOldSoFiles spares .tmp files younger than about ten hours.
        String tempFilePath = parentDir + "/" + soName + "_" + FileUtils.getProcessName() + "_" + System.currentTimeMillis() + ".tmp";
        long unpackResult = unpackAssetsSoFromArchive(soName, fromInit, errorBuilder, soInfo, assetsSoDirName, tempFilePath);

        // The memory retry sees the archive result and the collected error text. Its return value,
        // not the archive result, goes back to the caller.
        long result = MemSoUnpacker.retryMemSoUnpack(unpackResult, soName, soInfo, errorBuilder.toString());

        // Failure bookkeeping follows only a failed archive unpack. retrySucceeded records whether
        // the memory retry then returned 0.
        if (unpackResult == UNPACK_FAIL) {
            boolean retrySucceeded = result == 0;
            onUnpackFailed(soName, tempFilePath, fromInit, errorBuilder, retrySucceeded);
        }
        return result;
    }

    /**
     * Stores the start time, copies assets/so_{abi}/lib{so}.7z to tempFilePath, then scans the
     * archive for the first .so entry whose name splits into at least four _ or . parts; that
     * entry alone decides the result. The entry is extracted to a second temp file, its MD5 is
     * compared with the name's second-to-last part, and it is renamed to {dir}/lib{so}.so.
     * Failures append to errorBuilder and return UNPACK_FAIL; the outer temp file and the record
     * are then cleared by the caller's onUnpackFailed.
     */
    private static long unpackAssetsSoFromArchive(String soName, boolean fromInit, StringBuilder errorBuilder,
            SoBuildInfo soInfo, String assetsSoDirName, String tempFilePath) {
        String parentDir = PddSoLoader.getSoDirPath();
        long lastTime = System.currentTimeMillis();
        long cpuTime = Process.getElapsedCpuTime();
        // Stored before any slow work, so another process reading it within 10000 ms waits instead
        // of unpacking the same so.
        getPrefsStorage().putLong("unpacking_assetsso_time_" + soName, lastTime).apply();

        String tempFilePathIn7z = null;
        SevenZipInputStream sZip = null;
        try {
            File parentFile = new File(parentDir);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            boolean is64Process = ProcessUtil.is64BitProcess();
            Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo begin unpack: is64Process:%s, %s", is64Process, soName);
            // The archive is chosen by the bitness of the running process: 64-bit processes read
            // the arm64-v8a folder, all others armeabi-v7a.
            String abi = is64Process ? "arm64-v8a" : "armeabi-v7a";
            String componentPath = "so_" + abi + "/lib" + soName + ".7z";
            InputStream is7z = NewBaseApplication.getContext().getResources().getAssets().open(componentPath);
            // closeInputStream is true, so the asset stream is closed once its bytes are copied.
            boolean copySuc = copyStreamToFile(is7z, tempFilePath, true, errorBuilder);
            long unpackTime7z = System.currentTimeMillis() - lastTime;
            long unpackCpuTime7z = Process.getElapsedCpuTime() - cpuTime;
            Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo copy from assets end, result:%s, cost:%s, to:%s", copySuc, tempFilePath, unpackTime7z);
            if (!copySuc) return UNPACK_FAIL;

            InputStream tempStream = new BufferedInputStream(new FileInputStream(tempFilePath));
            sZip = new SevenZipInputStream(tempStream);
            SevenZipEntry zipEntry;
            // Directories, nameless entries and non-.so entries are skipped with a log line.
            // Entries with too few name parts are logged as invalid and the scan continues.
            while ((zipEntry = sZip.getNextEntry()) != null) {
                if (zipEntry.isDirectory() || TextUtils.isEmpty(zipEntry.getName()) || !zipEntry.getName().endsWith(".so")) {
                    Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo ignore entry:%s", zipEntry.getName());
                    continue;
                }
                String zipEntryName = zipEntry.getName();
                // For libfoo_12_ plus 32 characters plus .so, the split gives libfoo, 12, the 32
                // characters, and so. entryName7z is the 32 characters, and textIndex = 2 + 2 = 4.
                // With a name length of 45, the substring runs from 3 to 45 - 4 - 32 - 3 = 6,
                // giving tempDir foo.
                String[] entryInfoList = zipEntryName.split("_|\\.");
                boolean isValidEntryName = zipEntryName.endsWith(".so") && entryInfoList != null;
                if (isValidEntryName && entryInfoList.length >= 4) {
                    String entryName7z = entryInfoList[entryInfoList.length - 2];
                    int textIndex = entryInfoList[entryInfoList.length - 3].length() + 2;
                    String tempDir = zipEntryName.substring("lib".length(),
                            zipEntryName.length() - textIndex - 32 - ".so".length());
                    // An entry for a different so fails the whole unpack at once; no later entry
                    // is tried.
                    if (!soName.equals(tempDir)) {
                        errorBuilder.append("err entryName " + zipEntryName);
                        Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo entryName err:%s", zipEntryName);
                        return UNPACK_FAIL;
                    }
                    // The directory name is the entry name without .so. In short mode its last 24
                    // characters are dropped, the same amount getSoNameFromDir allows for when
                    // parsing names back.
                    String tempSoDirName = zipEntryName.substring(0, zipEntryName.length() - ".so".length());
                    if (PddSoLoader.isShortMode()) {
                        tempSoDirName = tempSoDirName.substring(0, tempSoDirName.length() - 24);
                    }
                    String soDirSavePath = parentDir + "/" + tempSoDirName;
                    String destFilePath = soDirSavePath + "/" + "lib" + soName + ".so";
                    File file = new File(destFilePath);
                    // An existing target file counts as success without checking its content. The
                    // outer temp file and the record are still cleared through onUnpackSuccess.
                    if (file.exists()) {
                        Logger.info("Pdd.DynamicSOTask",
                                "checkUnpackAssetsSo file has exits, no need to copy:%s", destFilePath);
                        onUnpackSuccess(soName, tempFilePath, unpackTime7z,
                                System.currentTimeMillis() - lastTime, unpackCpuTime7z,
                                Process.getElapsedCpuTime() - cpuTime, fromInit);
                        return UNPACK_SUCCESS;
                    }
                    // Second temp file for the extracted entry, again made unique by process name
                    // and time.
                    tempFilePathIn7z = parentDir + "/" + zipEntryName.substring(0,
                            zipEntryName.length() - 27) + "_" + FileUtils.getProcessName() + "_" + System.currentTimeMillis() + ".tmp";
                    Logger.info("Pdd.DynamicSOTask", "checkUnpackAssetsSo now copying[%s] 7zInputStream to: %s",
                            soName, tempFilePathIn7z);
                    // closeInputStream is false because sZip is the archive stream; it is closed
                    // only in the finally block.
                    boolean copySucIn7z = copyStreamToFile(sZip, tempFilePathIn7z, false, errorBuilder);
                    Logger.info("Pdd.DynamicSOTask",
                            "checkUnpackAssetsSo copySuc:%s,  entryName %s, tempFilePath:%s", copySucIn7z,
                            zipEntryName, tempFilePathIn7z);
                    if (!copySucIn7z) {
                        errorBuilder.append("copy err:");
                        errorBuilder.append(tempFilePathIn7z);
                        StorageUtils.deleteFile(new File(tempFilePathIn7z),
                                "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                        return UNPACK_FAIL;
                    }
                    // The copied bytes must hash to the MD5 written in the entry name; on a
                    // mismatch the temp file is deleted and the error text names both values.
                    String fileMd5 = getFileMd5(tempFilePathIn7z);
                    if (!fileMd5.equalsIgnoreCase(entryName7z)) {
                        String error = "fileMd5(" + fileMd5 + ") != nameMd5(" + entryName7z + ")  entryName:" + zipEntryName;
                        Logger.error("Pdd.DynamicSOTask",
                                "checkUnpackAssetsSo :%s, %s", error, soName);
                        errorBuilder.append("md5 check failed err:");
                        errorBuilder.append(error);
                        StorageUtils.deleteFile(new File(tempFilePathIn7z),
                                "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                        return UNPACK_FAIL;
                    }
                    // The target directory is created only after the MD5 check, so a bad entry
                    // leaves no empty directory behind.
                    new File(soDirSavePath).mkdirs();
                    Logger.info("Pdd.DynamicSOTask",
                            "checkUnpackAssetsSo rename before %s", zipEntryName);
                    // Both paths lie under the so directory. On success the entry's temp file
                    // becomes the final lib{so}.so.
                    boolean bool = new File(tempFilePathIn7z).renameTo(new File(destFilePath));
                    long unpackTime = System.currentTimeMillis() - lastTime;
                    long unpackCpuTime = Process.getElapsedCpuTime() - cpuTime;
                    Logger.info("Pdd.DynamicSOTask",
                            "checkUnpackAssetsSo rename success %s, cost:%s, entryName:%s, destFilePath:%s",
                            bool, unpackTime, zipEntryName, destFilePath);
                    if (bool) {
                        // A directory found earlier for this so under a different name is deleted
                        // only after the new file is in place.
                        if (!TextUtils.isEmpty(assetsSoDirName) && !tempSoDirName.equals(assetsSoDirName)) {
                            Logger.info("Pdd.DynamicSOTask",
                                    "checkUnpackAssetsSo del, lowerVersion to assests so:%s", assetsSoDirName);
                            deleteSoPath(soName, parentDir + "/" + assetsSoDirName, false);
                        }
                        onUnpackSuccess(soName, tempFilePath, unpackTime7z,
                                unpackTime, unpackCpuTime7z,
                                unpackCpuTime, fromInit);
                        // Writes the version_{build version} marker that isLowerVersion and
                        // getVersionFromDir later read for this directory.
                        createVersionFile(parentDir + "/" + tempSoDirName, soInfo.version);
                        return UNPACK_SUCCESS;
                    }
                    StorageUtils.deleteFile(new File(tempFilePathIn7z),
                            "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                    errorBuilder.append("rename failed err:");
                    errorBuilder.append(destFilePath);
                    return UNPACK_FAIL;
                } else {
                    Logger.error("Pdd.DynamicSOTask",
                            "checkUnpackAssetsSo invalid entryName:%s", zipEntryName);
                }
            }
            // Reached when no entry passed the name rules, including an archive with no .so entry
            // at all.
            errorBuilder.append("7z entry not found");
            return UNPACK_FAIL;
        } catch (Exception e) {
            if (tempFilePathIn7z != null) {
                File file = new File(tempFilePathIn7z);
                if (SafeCollections.exists(file)) {
                    StorageUtils.deleteFile(file, "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                }
            }
            Logger.error("Pdd.DynamicSOTask", "checkUnpackAssetsSo unpack %s, err:" + e, soName);
            errorBuilder.append("unpack err:");
            errorBuilder.append(e);
            return UNPACK_FAIL;
        } finally {
            IoUtils.closeQuietly(sZip);
        }
    }

    /**
     * Removes the stored start time and the outer temp archive. Without this, the next attempt
     * within 10000 ms would be told an unpack is still running.
     */
    private static void clearUnpackingRecord(String soName, String tempFilePath) {
        getPrefsStorage().remove("unpacking_assetsso_time_" + soName).apply();
        StorageUtils.deleteFile(new File(tempFilePath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
    }

    /**
     * Clears the in-flight mark, the record and the temp file, then wakes every thread waiting in
     * waitUnpacking on this so's interned lock. It then reports the timings: copy7z covers the
     * asset copy and all covers the whole unpack, each in wall and CPU milliseconds.
     */
    private static void onUnpackSuccess(String soName, String tempFilePath, long copy7zTime,
            long allDeltaTime, long copy7zCpuTime, long allCpuTime, boolean fromInit) {
        unpackingSoNames.remove(soName);
        clearUnpackingRecord(soName, tempFilePath);
        Object unzipLock = getUnzipLock(soName);
        // notifyAll needs the monitor held; waiters in waitUnpacking hold the same interned object
        // while they wait.
        synchronized (unzipLock) {
            unzipLock.notifyAll();
        }
        HashMap<String, String> extras = new HashMap<>();
        SafeCollections.put(extras, "so_name", soName);
        HashMap<String, Long> longFields = new HashMap<>();
        SafeCollections.put(longFields, "delt_copy_7z", copy7zTime);
        SafeCollections.put(longFields, "delt_copy_all", allDeltaTime);
        SafeCollections.put(longFields, "delt_copy_7z_cpu", copy7zCpuTime);
        SafeCollections.put(longFields, "delt_copy_all_cpu", allCpuTime);
        CustomReportParams params =
                new CustomReportParams.Builder().setId(90609L).setTags(extras).setLongFields(longFields).build();
        EventTracker.get().report(params);
        SoMonitorReporter.reportSingleUnzip(soName, true, fromInit, allDeltaTime, allCpuTime,
                false, null, null, null);
    }

    /**
     * Unlike onUnpackSuccess, it does not notify the unzip lock, so waiters find out only when
     * their current 500 ms wait ends and checkSoReady is asked.
     */
    private static void onUnpackFailed(String soName, String tempFilePath, boolean fromInit, StringBuilder errorBuilder, boolean retrySucceeded) {
        unpackingSoNames.remove(soName);
        clearUnpackingRecord(soName, tempFilePath);
        reportUnpackError(errorBuilder, fromInit);
        String detail = errorBuilder.toString();
        // The error text is classified into a code. That code is passed to
        // clearCacheOnNoSpaceFailure, and its return is reported with the failure.
        DynamicSoErrorCode errorCode = DynamicSoHelper.getUnzipErrorType(detail);
        String cleared = DynamicSoHelper.clearCacheOnNoSpaceFailure(errorCode);
        SoMonitorReporter.reportSingleUnzip(soName, false, fromInit, 0, 0,
                retrySucceeded, detail, cleared, errorCode);
    }

    /**
     * Builds one error event with the error text, the commit id, whether the call came from init,
     * whether one named so is ready, memory figures and the Android ID.
     */
    private static void reportUnpackError(StringBuilder errorBuilder, boolean fromInit) {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "errTime", String.valueOf(System.currentTimeMillis()));
        SafeCollections.put(tags, "errDetail", errorBuilder.toString());
        SafeCollections.put(tags, "commit_id", AppBuildConfig.COMMIT_ID);
        SafeCollections.put(tags, "from_init", String.valueOf(fromInit));
        SafeCollections.put(tags, "is_titan_ready",
                String.valueOf(PddSoLoader.checkSoReady(NewBaseApplication.getContext(), "titan")));
        // Only the first two entries of the memory info array are reported, joined by a comma.
        long[] memMsg = StorageUtils.getMemInfo();
        SafeCollections.put(tags, "mem_info", SafeCollections.get(memMsg, 0)
                + "," + SafeCollections.get(memMsg, 1));
        SafeCollections.put(tags, "andoridId",
                TelephonyInfoApiAdapter.getAndroidId(NewBaseApplication.getContext(),
                        "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask"));
        ErrorReportParams errorReportParams =
                new ErrorReportParams.Builder().setModule(30117).setErrorCode(1005).setExtras(tags).build();
        EventTracker.get().report(errorReportParams);
    }

    /**
     * Picks which directory to keep among those whose parsed so name equals soName, and returns
     * its name or null. Directories starting with libPrefix are candidates. When a second
     * candidate appears, either it or the earlier pick is deleted. With mainUpdate, a candidate
     * older than the build version or matching the build MD5 is deleted. Directories without the
     * prefix are kept when they hold a version_ file for a compat version and nothing is picked
     * yet; otherwise they are logged or queued for deletion.
     */
    private static String selectLocalSoDir(String parentDir, String[] soDirNameList, SoBuildInfo soInfo,
            boolean mainUpdate, String soName, String libPrefix, boolean moveComp, List<Pair<String, String>> pendingDelPathList) {
        String libLocalDirName = null;// 选中版本
        String libLocalDirVersion = null;
        String compatVersion = soInfo.compatVersion;
        for (String tempSoDirName : soDirNameList) {
            // lib{libName}_{virtualVersion}_{md5}
            String[] parts = SafeCollections.split(tempSoDirName, "_");
            String localSoName = getSoNameFromDir(tempSoDirName);
            if (localSoName == null || !SafeCollections.equals(localSoName, soName)) {
                continue;
            }
            // Second directory for the same so. The new one is deleted if it lacks the prefix or
            // if isNewerVersionString(thisVersion, picked version) holds. Otherwise the earlier
            // pick is deleted and this one is picked below.
            if (libLocalDirName != null) {// 清理多个同名文件夹
                String thisVersion = getVersionFromDir(parentDir + "/" + tempSoDirName);
                if (!tempSoDirName.startsWith(libPrefix) || DynamicSoHelper.isNewerVersionString(thisVersion, libLocalDirVersion)) {
                    Logger.info("Pdd.DynamicSOTask",
                            "checkFileReady [another so] del:%s, libprefix:%s, thisVer:%s, cmpVer:%s", parentDir + "/" + tempSoDirName, libPrefix, thisVersion, libLocalDirVersion);
                    deleteSoPath(soName, parentDir + "/" + tempSoDirName, false);
                    continue;
                } else {
                    Logger.info("Pdd.DynamicSOTask",
                            "checkFileReady [another so] del[last check]:%s, libprefix:%s, thisVer:%s, cmpVer:%s", parentDir + "/" + tempSoDirName, libPrefix, thisVersion, libLocalDirVersion);
                    deleteSoPath(soName, parentDir + "/" + libLocalDirName, false);
                }
            }

            // Only prefixed directories can become the pick, so the result always has the build's
            // virtualVersion in its name.
            if (tempSoDirName.startsWith(libPrefix)) {
                libLocalDirName = tempSoDirName;
                libLocalDirVersion = getVersionFromDir(parentDir + "/" + tempSoDirName);
                // mainUpdate is true only for type-2 sos from checkMainSoComponents; onCompUpdated
                // passes false.
                if (mainUpdate) {
                    String md5InName = parts[parts.length - 1];
                    if (isLowerVersion(parentDir + "/" + tempSoDirName, soInfo.version)) {
                        Logger.info("Pdd.DynamicSOTask",
                                "checkFile del, lowerVersion to build-in so:%s", parentDir + "/" + tempSoDirName);
                        deleteSoPath(soName, parentDir + "/" + tempSoDirName, false);
                    } else if (soInfo.md5 != null && soInfo.md5.startsWith(md5InName)) {
                        boolean skipDel = false;
                        if (BuildInSoFixManager.isBuildInSoFixEnabled() &&
                                SafeCollections.exists(new File(parentDir + "/" + tempSoDirName, "buildInFix_" + AppBuildConfig.BUILD_VERSION))) {
                            skipDel = true;
                        }
                        Logger.info("Pdd.DynamicSOTask", "checkFile del, md5 equal to build-in so:%s,skipDel by buildInFix:%s", parentDir + "/" + tempSoDirName, skipDel);
                        deleteSoPath(soName, parentDir + "/" + tempSoDirName, skipDel);
                    }
                }
            } else {
                // compatVersion is a comma-separated list. The first entry with a version_{entry}
                // file in the directory sets the flag.
                if (!TextUtils.isEmpty(compatVersion)) {
                    String cVersion = "";
                    boolean compatVersionFlag = false;
                    String[] compatVersionList = SafeCollections.split(compatVersion, ",");
                    for (String tempCVersion : compatVersionList) {
                        if (SafeCollections.exists(new File(parentDir + "/" + tempSoDirName, "version_" + tempCVersion))) {
                            compatVersionFlag = true;
                            cVersion = tempCVersion;
                            break;
                        }
                    }
                    Logger.info("Pdd.DynamicSOTask",
                            "fixCompatVersion dir:%s, libprefix:%s, compatVersion:%s", parentDir + "/" + tempSoDirName, libPrefix, compatVersion);
                    Logger.info("Pdd.DynamicSOTask",
                            "fixCompatVersion compatVersionFlag:%s, is empty libLocalDirName:%s, cVersion:%s", compatVersionFlag, TextUtils.isEmpty(libLocalDirName),
                            cVersion);
                    if (compatVersionFlag && TextUtils.isEmpty(libLocalDirName)) {// compatVersion存在version文件，并且目前没有合适的路径
                        continue;
                    }
                }
                // With moveComp false, deleteSoPath gets skip = true and only logs.
                // pendingDelPathList is non-null exactly when moveComp is true, so non-prefix
                // directories are deleted only in move mode, by checkFileReady's finally block.
                if (!moveComp || pendingDelPathList == null) {
                    Logger.info("Pdd.DynamicSOTask", "checkFileReady[not prefix] del:%s, libprefix:%s, compatVersion:%s", parentDir + "/" + tempSoDirName, libPrefix, compatVersion);
                    deleteSoPath(soName, parentDir + "/" + tempSoDirName, !moveComp);
                } else {
                    Logger.info("Pdd.DynamicSOTask", "checkFileReady[not prefix] del pending:%s, libprefix:%s, compatVersion:%s", parentDir + "/" + tempSoDirName, libPrefix, compatVersion);
                    pendingDelPathList.add(new Pair<>(soName, parentDir + "/" + tempSoDirName));
                }
            }
        }
        return libLocalDirName;
    }

    /**
     * skip = true turns the call into a log line. Otherwise the recursive delete runs between
     * OperatorLock.lock with OP_UNLOCK and unlock for the so name.
     */
    private static void deleteSoPath(String soName, String path, boolean skip) {
        if (skip) {
            Logger.info("Pdd.DynamicSOTask", "skip del soName:" + soName);
            return;
        }
        OperatorLock.lock(soName, OperatorLock.OP_UNLOCK);
        PddSoLoader.deleteRecursively(new File(path));
        OperatorLock.unlock(soName);
    }

    /**
     * After a successful move, deletes every directory of this so in the given listing except
     * libLocalDirName, the directory just filled. The listing was taken before the move.
     */
    private static void cleanLocalDirsAfterMove(String parentDir, String[] soDirNameList, String soName, String libPrefix,
            String libLocalDirName) {
        for (String tempSoDirName : soDirNameList) {
            String localSoName = getSoNameFromDir(tempSoDirName);
            if (localSoName == null || !SafeCollections.equals(localSoName, soName)) {
                continue;
            }
            if (TextUtils.equals(libLocalDirName, tempSoDirName)) {
                continue;
            }
            Logger.info("Pdd.DynamicSOTask", "cleanLocalDir after move success del:%s, new:%s, libprefix:%s", tempSoDirName, libLocalDirName, libPrefix);
            deleteSoPath(soName, parentDir + "/" + tempSoDirName, false);
        }
    }

    /**
     * Aligns one so with its component and returns whether a usable directory exists. The local
     * directory is picked by selectLocalSoDir, then the component is loaded and must share the
     * build's virtualVersion unless its own is 0. A component holding lib{so}.zip goes through
     * readZipComponentSo, otherwise readExtraInfoSo. In rename mode the temp file is renamed in,
     * MD5-checked, marked, and the component blocked. In move mode VitaManager.moveComp copies the
     * files in. Being static synchronized, checks never overlap in a process.
     */
    private static synchronized boolean checkFileReady(String parentDir, String[] soDirNameList, SoBuildInfo soInfo,
            boolean mainUpdate, boolean moveComp) {
        String soName = soInfo.soName;
        String virtualVersion = soInfo.virtualVersion;
        String componentName = soInfo.uniqueName;
        // For soName foo and virtualVersion 7 the prefix is libfoo_7_, so only directories and
        // entries for exactly that virtual version match.
        String libPrefix = SafeFormatUtils.format("lib%s_%s_", soName, virtualVersion);
        VitaComp vitaComp = null;
        // This list exists only in moveComp mode; selectLocalSoDir fills it, and the finally block
        // below empties it.
        List<Pair<String, String>> pendingDelPathList = null;
        if (moveComp) {
            pendingDelPathList = new ArrayList<>();
        }
        String libLocalDirName = selectLocalSoDir(parentDir, soDirNameList, soInfo, mainUpdate, soName, libPrefix, moveComp, pendingDelPathList);

        Logger.info("Pdd.DynamicSOTask", "libprefix:%s", libPrefix);
        boolean localDirExit = false;
        if (libLocalDirName != null) {
            localDirExit = true;
        }
        // With no usable local directory, any block placed earlier by blockComponent for this
        // unique name is lifted before the component is loaded.
        if (!localDirExit) {
            unblockComponent(soInfo);
        }
        try {
            // loadCompSync returns a handle that is released in the finally block.
            vitaComp = VitaManager.get().loadCompSync(componentName);
            if (vitaComp == null) {
                Logger.info("Pdd.DynamicSOTask", "checkFileReady comp is null, libprefix:%s, localDirExit:%s",
                        libPrefix, localDirExit);
                // No component is installed, so the result rests only on the local directory.
                return localDirExit;
            }
            String vVersionFromPrivate = vitaComp.getSoVirtualVersion();
            Logger.info("Pdd.DynamicSOTask",
                    "enableSoDiff libprefix:%s, localDirExit:%s, comp vVersion:%s", libPrefix, localDirExit,
                    vVersionFromPrivate);
            if (!"0".equals(vVersionFromPrivate)) { // vVersion为0时跳过版本匹配
                if (!TextUtils.equals(virtualVersion, vVersionFromPrivate)) {
                    Logger.info("Pdd.DynamicSOTask", "enableSoDiff vVersion not satisfy");
                    return localDirExit;
                }
            }
            // A lib{so}.zip in the component marks the zip structure. Without one, the so file and
            // extra_info.json are read directly.
            File moveFile = vitaComp.getFileWithoutMoved("lib" + soName + ".zip");
            String compVersion = vitaComp.getVersion();
            Logger.info("Pdd.DynamicSOTask",
                    "checkDirFromComponent enable moveComp:true,libprefix:" + libPrefix + ",compVersion:" + compVersion);
            // Components for which isScanDebug is true are never moved; they always take the
            // copy-and-rename path.
            boolean enableMoveComp = !vitaComp.isScanDebug();
            boolean isNewStructure = moveFile == null;
            Logger.info("Pdd.DynamicSOTask",
                    "checkDirFromComponent isNewStructure:%s", isNewStructure);
            SoTaskInfo soTaskInfo;
            if (isNewStructure) {
                // A component already marked as moved is not processed again, and the local result
                // stands.
                if (enableMoveComp && vitaComp.isMoved()) {
                    Logger.info("Pdd.DynamicSOTask",
                            "checkFileReady moveComp comp is moved, libprefix:%s, localDirExit:%s", libPrefix,
                            localDirExit);
                    return localDirExit;
                }
                soTaskInfo = readExtraInfoSo(parentDir, soName, componentName, libPrefix, localDirExit, libLocalDirName, soInfo, vitaComp, enableMoveComp);
            } else {
                soTaskInfo = readZipComponentSo(parentDir, soName, componentName, libPrefix, localDirExit,
                        libLocalDirName, soInfo, vitaComp);
            }
            // SoTaskInfo fields are used as follows: name holds the new directory name, path the
            // expected MD5, and version the temp file path (unset in move mode). valid is set only
            // when move mode was chosen.
            String newSoDirName = soTaskInfo.getName();
            String nameMd5 = soTaskInfo.getPath();
            String tempFilePath = soTaskInfo.getVersion();
            // An empty name means there was no update, or that the reader has already logged and
            // reported a failure.
            if (TextUtils.isEmpty(newSoDirName)) {
                return localDirExit;
            }
            // Short mode drops the last 24 characters, the same trim getSoNameFromDir applies when
            // parsing the name back.
            if (PddSoLoader.isShortMode()) {
                newSoDirName = newSoDirName.substring(0, newSoDirName.length() - 24);
            }
            String newDirPath = parentDir + "/" + newSoDirName;
            new File(newDirPath).mkdirs();
            String destFilePath = newDirPath + "/" + "lib" + soName + ".so";
            // Rename mode: the temp file is renamed to {newDir}/lib{so}.so.
            if (!soTaskInfo.getValid()) {
                Logger.info("Pdd.DynamicSOTask",
                        "checkFileReady rename before %s", libPrefix);
                // 需要把解压的文件移入正式目录，已存在时rename应该会失败
                boolean bool = new File(tempFilePath).renameTo(new File(destFilePath));
                Logger.info("Pdd.DynamicSOTask",
                        "checkFileReady rename success:%s, prefix:%s, destFilePath:%s", bool, libPrefix,
                        destFilePath);
                // A failed rename with the target already present deletes that target. The report
                // uses code 1006 if the leftover already had the expected MD5, otherwise 1007.
                // Listeners get HANDLE_COMP_FAIL either way, and the earlier local result is
                // returned.
                if (!bool) {
                    File failTarget = new File(destFilePath);
                    if (failTarget.exists()) {
                        String fileMd5 = getFileMd5(destFilePath);
                        Logger.error("Pdd.DynamicSOTask",
                                "checkFileReady rename err, destMd5:%s ", fileMd5);
                        PddSoLoader.deleteRecursively(failTarget);
                        Pair[] params = new Pair[]{new Pair<>("destFilePath", destFilePath),
                                new Pair<>("destMd5", fileMd5),
                                new Pair<>("is_new_structure", String.valueOf(isNewStructure))};
                        int errorCode = 1007;
                        if (fileMd5.equalsIgnoreCase(nameMd5)) {
                            errorCode = 1006;
                        }
                        reportSoFileError(errorCode, "rename failed remain destFile", soName,
                                nameMd5, libPrefix, params);
                    }
                    synchronized (callbackLock) {
                        String finalLibPrefix = libPrefix;
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#1",
                            () -> reportRenameError(soName, finalLibPrefix, tempFilePath, destFilePath));
                    }
                    return localDirExit;
                }

                // The renamed file is hashed again. On a mismatch the whole new directory is
                // deleted and code 1008 is reported.
                String destFileMd5 = getFileMd5(destFilePath);
                if (!destFileMd5.equalsIgnoreCase(nameMd5)) {
                    Logger.error("Pdd.DynamicSOTask",
                            "checkFileReady rename suc, buf md5 err:destMd5:%s", destFileMd5);
                    PddSoLoader.deleteRecursively(new File(newDirPath));
                    Pair[] params = new Pair[]{new Pair("destFilePath", destFilePath),
                            new Pair("destMd5", destFileMd5),
                            new Pair("is_new_structure", String.valueOf(isNewStructure))};
                    reportSoFileError(1008, "rename suc md5 err", soName,
                            nameMd5, libPrefix, params);
                    synchronized (callbackLock) {
                        String finalLibPrefix = libPrefix;
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2",
                                () -> reportRenameMd5Error(soName, finalLibPrefix, tempFilePath, destFilePath));
                    }
                    return localDirExit;
                }

                // Marker files version_{component version} and uuid_{uuid} are written so later
                // checks can read the version back.
                createVersionFile(newDirPath, compVersion);
                createUuidFile(newDirPath, getUuidFromComp(vitaComp));
                // The so now lives in the so directory, so the component is blocked at its version
                // and uninstalled.
                blockComponent(soInfo, vitaComp);
                // The old directory is removed, and the loader's cached entry for this so is
                // dropped as well.
                if (libLocalDirName != null) {// 清理旧目录
                    Logger.info("Pdd.DynamicSOTask",
                            "checkFileReady del libLocalDirName:%s libprefix:%s", libLocalDirName,
                            libPrefix);
                    deleteSoPath(soName, parentDir + "/" + libLocalDirName, false);
                    PddSoLoader.removeCachedLib(soName);
                }
                // Listeners hear of the ready so from a pool task, not from inside this
                // synchronized method.
                synchronized (callbackLock) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoReady", () -> notifySoReady(soName));
                }
                return true;
            }

            // The uuid is read before the component handle is released. The handle is released
            // again in the finally block.
            String uuidFromComp = getUuidFromComp(vitaComp);
            vitaComp.release();
            Logger.info("Pdd.DynamicSOTask",
                    "checkFileReady moveComp before prefix:%s, version:%s, newDirPath:%s", libPrefix,
                    compVersion, newDirPath);
            final String finalCompVersion = compVersion;
            String finalLibPrefix1 = libPrefix;
            // The copier wraps DynamicSoHelper.copyVitaFiles only to log its result; moveComp
            // calls it with the file list and the source and destination directories.
            IFileCopier copier = (fileList, sourceDir, destDir) -> {
               boolean result = DynamicSoHelper.copyVitaFiles(fileList, sourceDir, destDir);
               Logger.info("Pdd.DynamicSOTask",
                       "checkFileReady moveComp copyFiles:%s, prefix:%s, version:%s, newDirPath:%s", result, finalLibPrefix1, finalCompVersion, destDir);
               return result;
            };
            // A moveResult of 1 means success. Every other value is a failure, but only -1 deletes
            // the new directory, and only when its so lacks the expected MD5.
            int moveResult = VitaManager.get().moveComp(componentName, compVersion, newDirPath, copier);
            boolean moveSuccess = moveResult == 1;
            Logger.info("Pdd.DynamicSOTask",
                    "checkFileReady moveComp moveResult:%s, prefix:%s, version:%s, newDirPath:%s",
                    moveResult, libPrefix, compVersion, newDirPath);
            SoMonitorReporter.reportSoMoveResult(moveResult, soName, componentName,
                    compVersion, virtualVersion);
            if (!moveSuccess) {
                boolean delOldAndBlock = true;
                String cmpHash = getFileMd5(destFilePath);
                // A target file that already matches the expected MD5 is kept even though the move
                // reported failure. getFileMd5 returns an empty string for a missing file.
                if (cmpHash.equalsIgnoreCase(nameMd5)) {
                    delOldAndBlock = false;
                    Logger.info("Pdd.DynamicSOTask",
                            "checkFileReady moveComp md5 valid skip del prefix:%s, version:%s, newDirPath:%s",
                            libPrefix, compVersion, newDirPath);
                }
                if (moveResult == -1 && delOldAndBlock) {
                    PddSoLoader.deleteRecursively(new File(newDirPath));// 移动失败删除
                }
            } else {
                // After a successful move the same markers are written as in rename mode, but the
                // component is not blocked or uninstalled.
                createVersionFile(newDirPath, compVersion);
                createUuidFile(newDirPath, uuidFromComp);
                Logger.info("Pdd.DynamicSOTask",
                        "moveComp skip blockAndRemoveComp after success, libprefix:%s", libPrefix);
                // The listing passed here predates the move; the new directory is skipped by name.
                cleanLocalDirsAfterMove(parentDir, soDirNameList, soName, libPrefix, newSoDirName);
            }
            synchronized (callbackLock) {
                if (!moveSuccess) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2",
                            () -> reportMoveCompError(soName, finalLibPrefix1, finalCompVersion, newDirPath));
                } else {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoReady",
                            () -> notifySoReadyAfterMove(soName));
                }
            }
            // In move mode the result is the move outcome, not localDirExit.
            return moveSuccess;
        } catch (Exception e) {
            Logger.error("Pdd.DynamicSOTask",
                    "checkFileReady error, libprefix:%s  Exception:%s", libPrefix, e);
            synchronized (callbackLock) {
                String finalLibPrefix3 = libPrefix;
                Exception finalE = e;
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2",
                    () -> reportCheckException(soName, finalLibPrefix3, finalE));
            }
            return localDirExit;
        } finally {
            // Runs on every path. In move mode it uninstalls the component when one was loaded,
            // then deletes the queued non-prefix directories whatever the outcome above; errors
            // there are only logged.
            if (vitaComp != null) {
                vitaComp.release();
            }
            if (pendingDelPathList != null && !pendingDelPathList.isEmpty()) {
                try {
                    if (vitaComp != null) {
                        VitaManager.get().uninstallComp(componentName);
                    }
                    for (Pair<String, String> path : pendingDelPathList) {
                        deleteSoPath(path.first, path.second, false);
                    }
                } catch (Throwable throwable) {
                    Logger.error("Pdd.DynamicSOTask", "pendingDelPathList err", throwable);
                }
            }
        }
    }

    /**
     * Move failure notice; the loader passes the message and MOVE_COMP_FAIL to its listeners.
     */
    private static void reportMoveCompError(String soName, String libPrefix,
            String version,
            String newDirPath) {
        PddSoLoader.notifyListenersWithInfo(soName, "checkFileReady moveComp error, prefix:" + libPrefix
                        + ", version:" + version + ", newDirPath:" + newDirPath,
                DynamicSoErrorCode.MOVE_COMP_FAIL.getCode());
    }

    /**
     * A successful move is reported with the loader's plain notice, the same one notifySoReady
     * uses.
     */
    private static void notifySoReadyAfterMove(String soName) {
        PddSoLoader.notifyListenersSimple(soName);
    }

    /**
     * Rename failure notice with both paths and HANDLE_COMP_FAIL.
     */
    private static void reportRenameError(String soName, String finalLibPrefix, String tempFilePath, String destFilePath) {
        PddSoLoader.notifyListenersWithInfo(soName, "checkFileReady rename error  libprefix:" + finalLibPrefix + ", "
                        + tempFilePath + "->" + destFilePath,
                DynamicSoErrorCode.HANDLE_COMP_FAIL.getCode());
    }

    /**
     * Notice for a renamed file whose MD5 differs from the expected one, also HANDLE_COMP_FAIL.
     */
    private static void reportRenameMd5Error(String soName, String libPrefix, String tempFilePath, String destFilePath) {
        PddSoLoader.notifyListenersWithInfo(soName,
                "checkFileReady rename suc md5 err libprefix:" + libPrefix + ", "
                        + tempFilePath + "->" + destFilePath, DynamicSoErrorCode.HANDLE_COMP_FAIL.getCode());
    }

    private static void notifySoReady(String soName) {
        PddSoLoader.notifyListenersSimple(soName);
    }

    /**
     * Notice for any exception in checkFileReady, carrying the exception text.
     */
    private static void reportCheckException(String soName, String finalLibPrefix, Exception finalE) {
        PddSoLoader.notifyListenersWithInfo(soName, "libprefix:" + finalLibPrefix + "  Exception:" + finalE,
                DynamicSoErrorCode.HANDLE_COMP_FAIL.getCode());
    }

    /**
     * Sends one error event with fixed tags libName, nameMd5 and prefix plus each extra pair. An
     * extra pair with the same key as a fixed tag replaces it.
     */
    private static void reportSoFileError(int error, String msg, String libName, String nameMd5, String prefix,
            Pair<String, String>[] params) {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "libName", libName);
        SafeCollections.put(tags, "nameMd5", nameMd5);
        SafeCollections.put(tags, "prefix", prefix);
        for (Pair<String, String> param : params) {
            SafeCollections.put(tags, param.first, param.second);
        }
        ErrorReportParams errorReportParams =
                new ErrorReportParams.Builder().setModule(30117).setErrorCode(error).setErrorMsg(msg).setExtras(tags)
                        .build();
        EventTracker.get().report(errorReportParams);
    }

    /**
     * Reader for the zip structure. Only the first entry of lib{so}.zip counts. It returns an
     * empty SoTaskInfo for a missing or empty zip, for an entry starting with the current local
     * directory name (the component is then blocked), for an entry without the prefix, for a
     * failed extraction, or for an MD5 mismatch. Any exception is swallowed with the same empty
     * result. It never sets valid, so checkFileReady always renames for this structure.
     */
    private static SoTaskInfo readZipComponentSo(String parentDir, String soName, String componentName,
            String prefix, boolean localDirExit, String filterMoveLibName, SoBuildInfo soInfo,
            VitaComp vitaComp) {
        SoTaskInfo soTaskInfo = new SoTaskInfo();
        File moveFile = vitaComp.getFileWithoutMoved("lib" + soName + ".zip");
        if (moveFile != null && SafeCollections.exists(moveFile)) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(moveFile);
                Enumeration<? extends ZipEntry> zs = zipFile.entries();
                if (!zs.hasMoreElements()) {
                    Logger.error("Pdd.DynamicSOTask",
                            "checkFileReady unzip error,libprefix:%s", prefix);
                    zipFile.close();
                    return soTaskInfo;
                }
                ZipEntry zipEntry = zs.nextElement();
                String zipEntryName = zipEntry.getName();
                // The first entry starting with the picked local directory name means that content
                // is already in place, so the component is blocked and uninstalled without
                // extracting.
                if (filterMoveLibName != null && zipEntryName.startsWith(filterMoveLibName)) {
                    Logger.info("Pdd.DynamicSOTask", "Component no update %s", prefix);
                    zipFile.close();
                    blockComponent(soInfo, vitaComp);
                    return soTaskInfo;
                }
                if (!zipEntryName.startsWith(prefix)) {
                    Logger.warn("Pdd.DynamicSOTask", "checkFileReady hasn't updated, libprefix:%s", prefix);
                    zipFile.close();
                    return soTaskInfo;
                }
                // Temp file made unique by process name and time; the zip entry is copied there
                // before its MD5 is checked.
                String tempFilePath = parentDir + "/" + zipEntryName.substring(0,
                        zipEntryName.length() - 27) + "_" + FileUtils.getProcessName()
                        + System.currentTimeMillis() + ".tmp";
                Logger.info("Pdd.DynamicSOTask",
                        "checkFileReady[old] unzip before: %s. zipEntryName:%s", prefix, zipEntryName);
                boolean copySuc = copyStreamToFile(zipFile.getInputStream(zipEntry), tempFilePath, true, null);
                Logger.info("Pdd.DynamicSOTask",
                        "checkFileReady[old] unzip suc：%s: prefix:%s. zipEntryName:%s, tempFilePath:%s", copySuc,
                        prefix, zipEntryName, tempFilePath);
                zipFile.close();
                if (!copySuc) {
                    Logger.error("Pdd.DynamicSOTask",
                            "checkFileReady copy failed %s", prefix);
                    return soTaskInfo;
                }
                String md5 = null;
                // For libfoo_7_ plus 32 characters plus .so, md5 is the 32-character part. A name
                // not ending in .so, or with fewer than four parts, leaves md5 null;
                // equalsIgnoreCase(null) is then false and the file is rejected.
                String[] entryInfoList = zipEntryName.split("_|\\.");
                boolean isValidEntryName = zipEntryName.endsWith(".so") && entryInfoList != null;
                if (isValidEntryName && entryInfoList.length >= 4) {
                    md5 = entryInfoList[entryInfoList.length - 2];
                }

                String fileMd5 = getFileMd5(tempFilePath);
                if (fileMd5.equalsIgnoreCase(md5)) {
                    String newSoDirName = zipEntryName.substring(0, zipEntryName.length() - ".so".length());
                    soTaskInfo.setPath(md5);
                    soTaskInfo.setName(newSoDirName);
                    soTaskInfo.setVersion(tempFilePath);
                } else {
                    Logger.error("Pdd.DynamicSOTask",
                            "checkFileReady fileMd5(%s) != nameMd5(%s)  libprefix:%s", fileMd5, md5, prefix);
                    StorageUtils.deleteFile(new File(tempFilePath),
                            "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                    Pair[] params = new Pair[]{new Pair("delTempFilePath", tempFilePath),
                            new Pair("fileMd5", fileMd5),
                            new Pair("is_new_structure", String.valueOf(false))};
                    reportSoFileError(1000, "file_md5_err", soName, md5, prefix, params);
                    synchronized (callbackLock) {
                        String finalMd = md5;
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail", ()-> reportFileMd5Error(soName, fileMd5, finalMd, prefix));
                    }
                }
            } catch (Exception ignore) {
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        } else {
            // A missing zip means nothing was downloaded or the file was already cleaned; the
            // empty result makes checkFileReady return the local result.
            Logger.info("Pdd.DynamicSOTask",
                    "checkFileReady hasn't downloaded or cleaned(zipFile not exists), libprefix:%s, localDirExit:%s",
                    prefix, localDirExit);
        }

        return soTaskInfo;
    }

    private static void reportFileMd5Error(String soName, String fileMd5, String md, String prefix) {
        PddSoLoader.notifyListenersWithInfo(soName,
                "checkFileReady fileMd5(" + fileMd5 + ") != nameMd5(" + md + ")  libprefix:" + prefix,
                DynamicSoErrorCode.HANDLE_COMP_FAIL.getCode());
    }

    /**
     * Reader for the extra_info structure. extra_info.json's virtualVersion and md5 build the
     * directory name lib{so}_{virtualVersion}_{md5}. A missing json, field or lib{so}.so gives an
     * empty result, as does a name equal to the current directory or one without the prefix. In
     * move mode it deletes the old directory and returns name, MD5 and valid without copying.
     * Otherwise it copies the so to a temp file and checks its MD5.
     */
    private static SoTaskInfo readExtraInfoSo(String parentDir, String soName, String componentName,
            String prefix, boolean localDirExit, String filterMoveLibName, SoBuildInfo soInfo, VitaComp vitaComp, boolean enableMoveComp) {

        SoTaskInfo soTaskInfo = new SoTaskInfo();
        File infoFile = vitaComp.getFileWithoutMoved("extra_info.json");
        if (infoFile == null || !SafeCollections.exists(infoFile)) {
            Logger.error("Pdd.DynamicSOTask",
                    "checkFileReady extra_info.json file does not exist. libprefix:%s, localDirExist:%s", prefix,
                    localDirExit);
            return soTaskInfo;
        }

        String json = FileUtils.readFile(infoFile.getAbsolutePath());
        Logger.info("Pdd.DynamicSOTask", "checkFileReady extra_info.json: %s", json);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Logger.printErrorStackTrace("Pdd.DynamicSOTask", e);
        }

        if (jsonObject == null) {
            return soTaskInfo;
        }

        // optString returns an empty string for an absent key, which the emptiness checks below
        // reject.
        String virtualVersion = jsonObject.optString("virtualVersion");
        String newMd5 = jsonObject.optString("md5");
        if (TextUtils.isEmpty(virtualVersion)) {
            Logger.error("Pdd.DynamicSOTask", "virtual version does not exist");
            return soTaskInfo;
        }

        if (TextUtils.isEmpty(newMd5)) {
            Logger.error("Pdd.DynamicSOTask", "md5 does not exist");
            return soTaskInfo;
        }

        File soFile = vitaComp.getFileWithoutMoved("lib" + soName + ".so");
        if (soFile == null || !SafeCollections.exists(soFile)) {
            Logger.error("Pdd.DynamicSOTask", "so file does not exist");
            return soTaskInfo;
        }

        String tempNewSoDirName = "lib" + soName + "_" + virtualVersion + "_" + newMd5;
        // Same name as the picked directory means no update. The component is blocked only outside
        // move mode.
        if (filterMoveLibName != null && TextUtils.equals(tempNewSoDirName, filterMoveLibName)) {
            Logger.info("Pdd.DynamicSOTask", "component no update %s", tempNewSoDirName);
            if (enableMoveComp) {
                Logger.info("Pdd.DynamicSOTask", "moveComp skip blockAndRemoveComp, libprefix:%s", prefix);
            } else {
                blockComponent(soInfo, vitaComp);
            }
            return soTaskInfo;
        }
        // The prefix ends in _, so startsWith holds only when extra_info's virtualVersion equals
        // the build's exactly.
        if (!tempNewSoDirName.startsWith(prefix)) {
            Logger.warn("Pdd.DynamicSOTask", "checkFileReady hasn't updated, libprefix:%s", prefix);
            return soTaskInfo;
        }
        // In move mode the old directory and the loader's cached entry are dropped before the
        // move, and no temp copy is made.
        if (enableMoveComp) {
            if (filterMoveLibName != null) {
                Logger.info("Pdd.DynamicSOTask",
                        "checkFileReady[new] moveComp del libLocalDirName:%s libprefix:%s", filterMoveLibName,
                        prefix);
                deleteSoPath(soName, parentDir + "/" + filterMoveLibName, false);
                PddSoLoader.removeCachedLib(soName);
            }
            Logger.info("Pdd.DynamicSOTask", "checkFileReady[new] moveComp %s", tempNewSoDirName);
            soTaskInfo.setPath(newMd5);
            soTaskInfo.setName(tempNewSoDirName);
            soTaskInfo.setValid(true);
            return soTaskInfo;
        }

        // The temp name drops the last 24 characters of the directory name, then adds process
        // name, time and .tmp.
        String tempFilePath = parentDir + "/" + SafeIndexUtils.substring(tempNewSoDirName, 0,
                SafeCollections.length(tempNewSoDirName) - 24) + "_" + FileUtils.getProcessName()
                + System.currentTimeMillis() + ".tmp";
        Logger.info("Pdd.DynamicSOTask",
                "checkFileReady[new] copy before: %s. tempNewSoDirName: %s", prefix, tempNewSoDirName);
        // The so is copied, not moved, out of the component, so the component keeps its file until
        // blockComponent uninstalls it.
        boolean copySuc = IoUtils.copyFile(soFile.getAbsolutePath(), tempFilePath);
        Logger.info("Pdd.DynamicSOTask",
                "checkFileReady[new] copy success: %s, prefix: %s, soPathInComponent: %s, tempFilePath: %s", copySuc,
                prefix, soFile.getAbsolutePath(), tempFilePath);
        if (!copySuc) {
            Logger.error("Pdd.DynamicSOTask",
                    "checkFileReady copy failed %s", prefix);
            return soTaskInfo;
        }

        // On a mismatch the temp file is deleted and both the error event and the listener notice
        // carry the two MD5 values.
        String fileMd5 = getFileMd5(tempFilePath);
        if (SafeCollections.equalsIgnoreCase(fileMd5, newMd5)) {
            soTaskInfo.setPath(newMd5);
            soTaskInfo.setName(tempNewSoDirName);
            soTaskInfo.setVersion(tempFilePath);
        } else {
            Logger.error("Pdd.DynamicSOTask",
                    "checkFileReady fileMd5(%s) != newMd5(%s) libprefix:%s", fileMd5, newMd5, prefix);
            StorageUtils.deleteFile(new File(tempFilePath),
                    "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
            Pair[] params = new Pair[]{new Pair("delTempFilePath", tempFilePath),
                    new Pair("fileMd5", fileMd5),
                    new Pair("is_new_structure", String.valueOf(true))};
            reportSoFileError(1000, "file_md5_err", soName, newMd5, prefix, params);
            synchronized (callbackLock) {
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail", () -> reportMd5Error(soName, fileMd5, newMd5, prefix));
            }
        }

        return soTaskInfo;
    }

    private static void reportMd5Error(String soName, String fileMd5, String newMd5, String prefix) {
        PddSoLoader.notifyListenersWithInfo(soName,
                "checkFileReady fileMd5(" + fileMd5 + ") != nameMd5(" + newMd5 + ")  libprefix:" + prefix,
                DynamicSoErrorCode.HANDLE_COMP_FAIL.getCode());
    }

    // 屏蔽并卸载组件
    private static void blockComponent(SoBuildInfo soInfo, VitaComp vitaComp) {
        // An empty or 0.0.0 component version skips both the block and the uninstall. Otherwise
        // the version is blocked, the handle released and the component uninstalled.
        String comVer = vitaComp.getVersion();
        if (TextUtils.isEmpty(comVer) || SafeCollections.equals("0.0.0", comVer)) {
            Logger.error("Pdd.DynamicSOTask", "block invalid comVer:%s, skip", comVer);
        } else {
            VitaManager.get().blockFakeComponent(soInfo.uniqueName, comVer);
            vitaComp.release();
            VitaManager.get().uninstallComp(soInfo.uniqueName);
            Logger.info("Pdd.DynamicSOTask", "blockComponent & removeCompInfo:%s:%s", soInfo.uniqueName, comVer);
        }
    }

    /**
     * Lifts any block for this unique name; soInfo.version appears only in the debug log.
     */
    private static void unblockComponent(SoBuildInfo soInfo) {
        VitaManager.get().unblockFakeComponent(soInfo.uniqueName);
        Logger.debug("Pdd.DynamicSOTask", "unBlock compInfo:%s:%s", soInfo.uniqueName, soInfo.version);
    }

    // 读取目录中 version_{后缀} 文件的版本
    static String getVersionFromDir(String dirPath) {
        // Returns the text after version_ of the first such file found, skipping 0.0.0. listFiles
        // has no defined order, so with several version files the result depends on listing order.
        // It returns null for an unreadable directory or when no file matches.
        File versionDir = new File(dirPath);
        File[] files = versionDir.listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (!TextUtils.isEmpty(name) && name.startsWith("version_")) {
                String res = SafeIndexUtils.substring(name, SafeCollections.length("version_"));
                if (SafeCollections.equals("0.0.0", res)) {
                    continue;
                }
                return res;
            }
        }
        return null;
    }

    /**
     * True when DynamicSoHelper.isNewerVersionString(dir version, version) holds. The directory
     * version is null when no version_ file exists, and how null compares is decided by that
     * helper.
     */
    static boolean isLowerVersion(String dirPath, String version) {
        boolean lower = false;
        String dirVersion = getVersionFromDir(dirPath);
        if (DynamicSoHelper.isNewerVersionString(dirVersion, version)) {
            lower = true;
        }
        return lower;
    }

    /**
     * Writes an empty marker file named version_{version}. An existing file makes createNewFile
     * return false, and IO errors are dropped.
     */
    private static void createVersionFile(String dirPath, String version) {
        try {
            File version_ = new File(dirPath, "version_" + version);
            boolean res = version_.createNewFile();
            Logger.info("Pdd.DynamicSOTask", "create versionFile:%s, path:%s", res, version_.getAbsolutePath());
        } catch (IOException e) {
        }
    }

    // extra_info.json
    private static String getUuidFromComp(VitaComp vitaComp) {
        // Reads uuid from extra_info.json through getFile. It returns null on a missing file or
        // any error, and an empty string when the key is absent.
        String uuid = null;
        try {
            File uuidFile = vitaComp.getFile("extra_info.json");
            if (uuidFile != null && uuidFile.exists()) {
                String json = FileUtils.readFile(uuidFile.getAbsolutePath());
                Logger.info("Pdd.DynamicSOTask", "checkFileReady extra_info.json:%s", json);
                JSONObject jsonObject = new JSONObject(json);
                uuid = jsonObject.optString("uuid");
            } else {
                Logger.error("Pdd.DynamicSOTask", "checkFileReady extra_info.json file not exit");
            }
        } catch (Exception e) {
            Logger.error("Pdd.DynamicSOTask", "checkFileReady extra_info.json file error:" + SafeCollections.getMessage(e));
        }
        return uuid;
    }

    /**
     * An empty uuid writes no marker; otherwise an empty uuid_{uuid} file is created and errors
     * are only logged.
     */
    private static void createUuidFile(String dirPath, String uuid) {
        try {
            if (TextUtils.isEmpty(uuid)) {
                Logger.error("Pdd.DynamicSOTask", "checkFileReady uuid is null");
                return;
            }
            File uuidFile = new File(dirPath, "uuid_" + uuid);
            boolean res = uuidFile.createNewFile();
            Logger.info("Pdd.DynamicSOTask", "create uuidFile:%s, path:%s", res, uuidFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.error("Pdd.DynamicSOTask", "read extra_info err" + e);
        }
    }

    /**
     * Shorter overloads fill in defaults: bizType null, filterFetchFail false,
     * ignoreDownloadFailure false, a 20000 ms wait and continuousCheck false.
     */
    public static void checkAndFetchSo(List<String> libNames, SoFetchCallback fetchCallback) {
        checkAndFetchSo(libNames, fetchCallback, false);
    }

    public static void checkAndFetchSo(List<String> libNames, SoFetchCallback fetchCallback,
            boolean filterFetchFail) {
        checkAndFetchSo(libNames, fetchCallback, null, filterFetchFail);
    }

    /**
     * The first attempt uses a throwaway error builder, so only a second attempt writes to the
     * caller's builder. Only negative results other than -2 are retried, and positive in-flight
     * results pass straight through.
     */
    private static long retryUnpackAssetsSo(String soName, StringBuilder errorBuilder) {
        long unpackResult = checkUnpackAssetsSo(soName, false, new StringBuilder());
        if (unpackResult == NOT_NEED_UNPACK) {
            Logger.warn("Pdd.DynamicSOTask", "retryUnpackAssetsSoImpl skip retry");
        } else if (unpackResult < 0) {
            Logger.warn("Pdd.DynamicSOTask", "checkAndFetchSo try again");
            unpackResult = checkUnpackAssetsSo(soName, false, errorBuilder);
        }
        Logger.info("Pdd.DynamicSOTask", "checkAndFetchSo, unpackResult:%s", unpackResult);
        return unpackResult;
    }

    /**
     * When an unpack is in flight, it waits the budget minus the elapsed part, then tries once
     * more if the so is still not ready. With wait 20000 and a result of 1 (same process), it
     * waits up to 19999 ms. With 5000 from another process, it waits up to 15000 ms.
     */
    private static long waitForUnpackResult(String soName, StringBuilder errorBuilder, long wait) {
        long unpackResult = retryUnpackAssetsSo(soName, errorBuilder);
        if (unpackResult > 0) {
            long beginTime = System.currentTimeMillis();
            waitUnpacking(soName, wait - unpackResult);
            Logger.info("Pdd.DynamicSOTask", "checkAndFetchSo wait end, unpackResult:%s, after:%s", unpackResult,
                    (System.currentTimeMillis() - beginTime));
            boolean isReady = PddSoLoader.checkSoReady(NewBaseApplication.getContext(), soName);
            if (!isReady) {
                unpackResult = retryUnpackAssetsSo(soName, errorBuilder);
            }
        }
        return unpackResult;
    }

    public static void checkAndFetchSo(List<String> libNames, SoFetchCallback fetchCallback,
            String bizType, boolean filterFetchFail) {
        checkAndFetchSo(libNames, fetchCallback, bizType, filterFetchFail, false);
    }

    public static void checkAndFetchSo(List<String> libNames, SoFetchCallback fetchCallback,
            String bizType, boolean filterFetchFail, boolean ignoreDownloadFailure) {
        checkAndFetchSo(libNames, fetchCallback, bizType, filterFetchFail, ignoreDownloadFailure, WAITING_UNPACK_TIMEOUT);
    }

    public static void checkAndFetchSo(List<String> libNames, SoFetchCallback fetchCallback,
            String bizType, boolean filterFetchFail, boolean ignoreDownloadFailure, long timeoutLimitMs) {
        checkAndFetchSoImpl(libNames, fetchCallback, bizType, filterFetchFail, ignoreDownloadFailure, timeoutLimitMs, false);
    }

    /**
     * Two phases. First, each type-4 library not yet ready is unpacked from assets and waited for,
     * and failures are posted except for -2. Then onLocalSoCheckEnd is delivered. Next, each
     * library is sorted into ready, invalid, polled or pending. A loader listener turns ready and
     * failure events for pending names into callbacks, and fetchLatestComps requests the latest
     * version of every known component id.
     */
    static void checkAndFetchSoImpl(List<String> libNames, SoFetchCallback fetchCallback,
            String bizType, boolean filterFetchFail, boolean ignoreDownloadFailure, long timeoutLimitMs, boolean continuousCheck) {
        Logger.info("Pdd.DynamicSOTask", "checkAndFetchSo libNames:%s, bizType:%s, immediately:%s", libNames, bizType,
                filterFetchFail);
        List<String> fetchLibIds = new ArrayList<>();
        List<String> fetchLibNames = new CopyOnWriteArrayList<>();
        Map<String, String> name2IdMap = new HashMap<>();
        List<String> localReadyLibNameList = new ArrayList<>();
        boolean localAllReady;
        Iterator iterator = SafeCollections.iterator(libNames);
        boolean hasUnpackFailed = false;
        while (iterator.hasNext()) {
            String libName = (String) iterator.next();
            // Only libraries whose build type is 4 are unpacked from assets here; others go
            // straight to the fetch phase.
            boolean mainUpdate = DynamicSoInitializer.getSoBuildType(libName) == 4;
            if (!mainUpdate) {
                continue;
            }
            if (PddSoLoader.checkSoReady(NewBaseApplication.getContext(), libName)) {
                localReadyLibNameList.add(libName);
                continue;
            }
            long beginTime = System.currentTimeMillis();
            long beginCpuTime = Process.getElapsedCpuTime();
            StringBuilder errorBuilder = new StringBuilder();
            long unpackResult = waitForUnpackResult(libName, errorBuilder, timeoutLimitMs);
            long unpackTime = System.currentTimeMillis() - beginTime;
            long unpackCpuTime = Process.getElapsedCpuTime() - beginCpuTime;

            // A non-zero result still counts as ready when the loader now sees the so, for example
            // after another process finished the unpack during the wait.
            if (unpackResult == 0 || PddSoLoader.checkSoReady(NewBaseApplication.getContext(), libName)) {
                localReadyLibNameList.add(libName);
                SoMonitorReporter.reportSoFetch(libName, false, true, unpackTime, unpackCpuTime,
                        null, null);
            } else {
                // A -2 result makes localAllReady false without any failure callback.
                if (unpackResult != NOT_NEED_UNPACK) {
                    // 黑名单版本不回调失败
                    String error = errorBuilder.toString();
                    DynamicSoErrorCode code = DynamicSoHelper.getUnzipErrorType(error);

                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onunpack_failed",
                            () -> reportUnpackFailure(errorBuilder, fetchCallback, libName, code));
                    SoMonitorReporter.reportSoFetch(libName, false, false, unpackTime, unpackCpuTime,
                            error, code);
                }
                hasUnpackFailed = true;
            }
        }
        // localAllReady ignores libraries of other build types and ones already ready before the
        // check.
        localAllReady = !hasUnpackFailed;
        Logger.info("Pdd.DynamicSOTask", "checkAndFetchSo now call onLocalSoCheckEnd, localAllReady:%s", localAllReady);
        // Off the main thread, onLocalSoCheckEnd runs inline on the calling thread; on the main
        // thread it is posted to the pool instead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fetchCallback.onLocalSoCheckEnd(localAllReady, localReadyLibNameList);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onLocalSoCheckEnd", () -> notifyLocalCheckEnd(fetchCallback, localAllReady,
                localReadyLibNameList));
        }

        PddSoLoader.SoLoadListener soLoadListener;
        long beginTime;
        long beginCpuTime;
        synchronized (callbackLock) {
            // The configured list falls back to a two-name default. In a non-main process these
            // names are only polled, never fetched.
            List<String> justDownloadLibList = JSONFormatUtils.fromJson2List(ConfigServiceProxy.getInstance().getConfiguration("dynamic_so.just_main_download", "[\"titan\",\"marsxlog\"]"), String.class);
            boolean isMainProcess = ProcessState.isMainProcess();

            Iterator libIterator = SafeCollections.iterator(libNames);
            while (libIterator.hasNext()) {
                String libName = (String) libIterator.next();
                String libId = DynamicSoInitializer.getUniqueName(libName);
                // A name with no unique name gets onSoReady if the loader has it, otherwise an
                // ILLEGAL_SO_NAME failure.
                if (libId == null) {
                    if (PddSoLoader.checkSoReady(NewBaseApplication.getContext(), libName)) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onReady0", () -> notifyLocalReady(fetchCallback, libName));
                    } else {
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail3", () -> notifyInvalidSoName(fetchCallback, libName));
                    }
                } else {
                    // Polling starts at once and continues every 20000 ms until the so is ready.
                    if (!isMainProcess && justDownloadLibList.contains(libName)) {
                        loopCheckSoReady(libName, fetchCallback);
                        continue;
                    }
                    // An already ready library still has its id fetched, but it is left out of
                    // name2IdMap and fetchLibNames, so later fetch or load events for it trigger
                    // no callback unless continuousCheck is set.
                    if (PddSoLoader.checkSoReady(NewBaseApplication.getContext(), libName)) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onReady", () -> notifyFetchedReady(fetchCallback, libName));
                        fetchLibIds.add(libId);
                    } else {
                        SafeCollections.put(name2IdMap, libId, libName);
                        fetchLibIds.add(libId);
                        fetchLibNames.add(libName);
                    }
                }
            }
            beginTime = System.currentTimeMillis();
            beginCpuTime = Process.getElapsedCpuTime();

            // The listener is shared by the loader and the fetch callback. fetchLibNames is
            // copy-on-write because both remove from it on different threads, and the listener
            // unregisters itself once the list is empty.
            soLoadListener = new PddSoLoader.SoLoadListener() {
                @Override
                public void onLibraryEvent(String libraryName) {
                    if (fetchLibNames.contains(libraryName)) {
                        fetchLibNames.remove(libraryName);
                        fetchCallback.onSoReady(libraryName);
                        SoMonitorReporter.reportSoFetch(libraryName, true, true,
                                System.currentTimeMillis() - beginTime,
                                Process.getElapsedCpuTime() - beginCpuTime,
                                null, null);
                    } else if (continuousCheck) {
                        // 持续监听后续下载成功
                        fetchCallback.onSoReady(libraryName);
                    }
                    // Checked after every event. An empty list, including one that was empty from
                    // the start, removes this listener on the first event it sees.
                    if (fetchLibNames.isEmpty()) {
                        PddSoLoader.removeListener(this);
                    }
                }

                @Override
                public void onLibraryDetail(String name, String errorMsg, int errorReason) {
                    if (fetchLibNames.contains(name)) {
                        fetchLibNames.remove(name);
                        DynamicSoErrorCode errorCode = DynamicSoHelper.getUnzipErrorTypeByCode(errorReason);
                        fetchCallback.onSoFailWithCode(name, errorMsg, errorCode);
                        SoMonitorReporter.reportSoFetch(name, true, false,
                                System.currentTimeMillis() - beginTime,
                                Process.getElapsedCpuTime() - beginCpuTime,
                                errorMsg, errorCode);
                    }
                    if (fetchLibNames.isEmpty()) {
                        PddSoLoader.removeListener(this);
                    }
                }
            };
            // The listener is registered before the fetch starts, so a load event from the fetch
            // cannot arrive before anyone listens.
            PddSoLoader.addListener(soLoadListener);
        }

        fetchLatestCompsWithListener(fetchCallback, bizType, filterFetchFail, ignoreDownloadFailure, fetchLibIds,
                fetchLibNames, name2IdMap, soLoadListener);
    }

    private static void reportUnpackFailure(StringBuilder errorBuilder, SoFetchCallback fetchCallback, String libName,
            DynamicSoErrorCode code) {
        fetchCallback.onSoFailWithCode(libName, "unpack assetsSo failed:" + errorBuilder, code);
    }

    private static void notifyLocalCheckEnd(SoFetchCallback fetchCallback, boolean localAllReady,
            List<String> localReadyLibNameList) {
        fetchCallback.onLocalSoCheckEnd(localAllReady, localReadyLibNameList);
    }

    private static void notifyLocalReady(SoFetchCallback fetchCallback, String libName) {
        fetchCallback.onSoReady(libName);
    }

    private static void notifyInvalidSoName(SoFetchCallback fetchCallback, String libName) {
        fetchCallback.onSoFailWithCode(libName, "invalid so name:" + libName, DynamicSoErrorCode.ILLEGAL_SO_NAME);
    }

    private static void notifyFetchedReady(SoFetchCallback fetchCallback, String libName) {
        fetchCallback.onSoReady(libName);
    }

    /**
     * Registers the process-wide component update listener, so installs from this fetch are placed
     * by onCompUpdated, then fetches all collected ids. Only FAIL results are handled here;
     * successes reach the caller through the loader listener.
     */
    private static void fetchLatestCompsWithListener(SoFetchCallback fetchCallback, String bizType, boolean filterFetchFail,
            boolean ignoreDownloadFailure, List<String> fetchLibIds, List<String> fetchLibNames,
            Map<String, String> name2IdMap, PddSoLoader.SoLoadListener soLoadListener) {
        long beginTime = System.currentTimeMillis();
        long beginCpuTime = Process.getElapsedCpuTime();
        registerCompUpdateListener();
        VitaManager.get().fetchLatestComps(fetchLibIds, bizType, new IFetcherListener() {
            @Override
            public void onFetchEnd(IFetcherListener.FetchEndInfo fetchEndInfo) {
                String compId = fetchEndInfo.compId;
                IFetcherListener.UpdateResult result = fetchEndInfo.result;
                IFetcherListener.ResultType resultType = fetchEndInfo.resultType;
                String msg = fetchEndInfo.errorMsg;
                Logger.info("Pdd.DynamicSOTask",
                        "fetchLatestComps callback， componentId:%s, result:%s, resultType:%s, errMsg:%s", compId, result, resultType,
                        msg);
                if (result == IFetcherListener.UpdateResult.FAIL) {
                    if (name2IdMap.containsKey(compId)) {
                        String name = SafeCollections.get(name2IdMap, compId);
                        fetchLibNames.remove(name);
                        // A version-block failure for a so the loader already has counts as
                        // success. Every other failure is mapped from its result type to an error
                        // code.
                        if (TextUtils.equals("version block", msg) && PddSoLoader.checkSoReady(NewBaseApplication.getContext(), name)) {
                            Logger.info("Pdd.DynamicSOTask",
                                    "fetchLatestComps callback， componentId:%s, opt to succ by checkReady");
                            fetchCallback.onSoReady(name);
                            SoMonitorReporter.reportReadyVersionBlock(name, compId);
                        } else {
                            DynamicSoErrorCode errorCode = DynamicSoHelper.getFetchFailType(resultType);
                            fetchCallback.onSoFailWithCode(name, msg, errorCode);
                            SoMonitorReporter.reportSoFetch(name, true, false,
                                    System.currentTimeMillis() - beginTime,
                                    Process.getElapsedCpuTime() - beginCpuTime,
                                    msg, errorCode);
                        }
                    }
                    // The loader listener is removed once every pending name has succeeded or
                    // failed.
                    if (fetchLibNames.isEmpty()) {
                        PddSoLoader.removeListener(soLoadListener);
                    }
                }
            }

            // The three-argument overload is not used; all handling is in the FetchEndInfo
            // variant.
            @Override
            public void onFetchEnd(String compId, IFetcherListener.UpdateResult updateResult,
                    String errorMsg) {
            }
        }, filterFetchFail, ignoreDownloadFailure);
    }

    /**
     * Polls with the shared Tool handler every 20000 ms until checkSoReady is true, then posts
     * onSoReady once; there is no limit on the number of polls.
     */
    private static void loopCheckSoReady(String libName, SoFetchCallback fetchCallback) {
        if (PddSoLoader.checkSoReady(NewBaseApplication.getContext(), libName)) {
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#loopCheck.onReady", () -> notifyLoopReady(fetchCallback, libName));
        } else {
            HandlerBuilder.shareHandler(ThreadBiz.Tool).postDelayed("DynamicSOTask#loopCheck", () -> loopCheckSo(libName, fetchCallback), WAITING_UNPACK_TIMEOUT);
        }
    }

    private static void notifyLoopReady(SoFetchCallback fetchCallback, String libName) {
        fetchCallback.onSoReady(libName);
    }

    private static void loopCheckSo(String libName, SoFetchCallback fetchCallback) {
        loopCheckSoReady(libName, fetchCallback);
    }

    // 等待解压完成的通知，每500ms检查一次是否就绪
    private static void waitUnpacking(String soName, long timeout) {
        // Each round subtracts the larger of 500 and the real elapsed time from timeout, so an
        // early notify still costs 500 ms; 17000 ms allows at most 34 rounds. After each round it
        // stops once the so is ready or time is used up. InterruptedException is swallowed, so the
        // remaining budget is still waited.
        while (timeout > 0) {
            long begin = System.currentTimeMillis();
            Object unzipLock = getUnzipLock(soName);
            synchronized (unzipLock) {
                long waitingTime = 500;
                try {
                    unzipLock.wait(waitingTime);
                } catch (InterruptedException e) {
                } finally {
                    long realTime = System.currentTimeMillis() - begin;
                    if (realTime >= waitingTime) {
                        waitingTime = realTime;
                    }
                    timeout -= waitingTime;
                }
            }
            if (timeout > 0 && !PddSoLoader.checkSoReady(NewBaseApplication.getContext(), soName)) {
                continue;
            } else {
                break;
            }
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The input is closed only when
     * closeInputStream is set, and the output is always closed. Errors are appended to
     * errorBuilder when one is given, and the method returns false.
     */
    private static boolean copyStreamToFile(InputStream inputStream, String filePath, boolean closeInputStream,
            StringBuilder errorBuilder) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filePath);
            byte[] readBuffer = new byte[8192];
            int readedLen;
            while ((readedLen = inputStream.read(readBuffer)) > 0) {
                os.write(readBuffer, 0, readedLen);
            }
            if (closeInputStream) {
                inputStream.close();
            }
            os.close();
            return true;
        } catch (Exception e) {
            String error = "copyAndClose err:" + e;
            Logger.error("Pdd.DynamicSOTask", error);
            if (errorBuilder != null) {
                errorBuilder.append(error);
            }
        } finally {
            if (closeInputStream) {
                IoUtils.closeQuietly(inputStream);
            }
            IoUtils.closeQuietly(os);
        }
        return false;
    }

    /**
     * Returns the MD5 text of the file, or an empty string when the file cannot be read or the
     * digest is null, so callers compare strings and never get null.
     */
    public static String getFileMd5(String filePath) {
        InputStream in = null;
        String md5 = "";
        try {
            in = new FileInputStream(filePath);
            md5 = MD5Utils.digest(in);
        } catch (IOException ignored) {
        } finally {
            IoUtils.closeQuietly(in);
        }
        return md5 != null ? md5 : "";
    }

    /**
     * Parses lib{so}_{version}_{tail} from the end, so a so name may contain _. For libfoo_bar_7_
     * plus 32 characters (length 45), textIndex = 1 + 32 + 2 = 35, and the substring from 3 to 10
     * gives foo_bar. Returns null for fewer than three parts, a missing lib start or a parse
     * error.
     */
    static String getSoNameFromDir(String libName) {
        String soName = null;
        try {
            // lib{soName}_{version}_{md5}
            String[] parts = libName.split("_");
            if (parts == null || parts.length < 3 || !libName.startsWith("lib")) {
                Logger.info("Pdd.DynamicSOTask",
                        "getSoNameFromDir invalid filename format:%s", libName);
                return null;
            }
            // The tail is taken as a fixed 32 characters, or 8 in short mode after subtracting 24,
            // so shorter names throw in substring and are caught as null.
            int textIndex = parts[parts.length - 2].length() + 32 + 2;
            if (PddSoLoader.isShortMode()) {
                textIndex -= 24;
            }
            soName = libName.substring("lib".length(),
                    libName.length() - textIndex);
        } catch(Exception e) {
            Logger.error("Pdd.DynamicSOTask", "getSoNameFromDir err:" + e);
        }
        return soName;
    }

}
