/*
 * Recovers from failed loads of native libraries that ship inside the APK by copying a fresh,
 * md5-checked copy out of the APK into the so directory. handleException is called from a load
 * failure: it filters the message against fixed keywords and configured rules, records the failure
 * in a fix store, and then either fixes at once, posts the fix to a background handler, or defers
 * it, depending on thread and library. checkRemainTasks runs after cold start: it applies the AB
 * switches as marker files, drains deferred work, and schedules fixes for every pending record
 * still in the store. prepareFixInfo, runFixTask and copyAndVerifySo move a record through status
 * 1 (in progress), 2 (no fix needed) and 3 (fixed). The fix store is a multi-process MMKV store,
 * or an in-memory map once the mmkv library itself has failed.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ExpListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.so_loader.BlackVersionConfig;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.ReportManager;
import com.valdanor.pinduoduo.so_loader.SoUtil;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildInSoFixManager {
    /**
     * Libraries in this set that fail on the main thread are only recorded in handleException;
     * their fix is left for the later checkRemainTasks scan.
     */
    private static final Set<String> coldStartSoNames = new HashSet<>(Arrays.asList(new String[]{
            "tellevik",
            "boost_multidex",
            "dokodoor",
            "mmkv",
            "c++_shared",
            "marsxlog"
    }));
    /**
     * Guards the one-time creation of the persistent store in getStorage.
     */
    public static final Object lock = new Object();
    private static volatile FixStorage storage = null;
    private static final FixStorage memoryStorage = new MemoryFixStorage();
    /**
     * 0 means "not read yet"; readEnableState only returns 1, 2 or 3, so the marker files are read
     * once and the result is cached.
     */
    private static volatile int enableState = 0;
    private static volatile boolean abConfigInited = false;
    /**
     * Set before the rule file is read, so a failed or empty read is not retried in this process.
     */
    private static volatile boolean ruleReadDone = false;
    private static final CopyOnWriteArrayList<BuildInSoRuleInfo> buildInRules = new CopyOnWriteArrayList<>();
    /**
     * Cheap substring filter used at catch time; the stricter patterns in errorRegExps are applied
     * later in matchErrorRule and also require the matched text to contain the library name.
     */
    private static final String[] errorKeywords = new String[]{
            "has bad ELF magic",
            ".so\" not found",
            "not a valid ELF"
    };
    private static final String[] errorRegExps = new String[]{
            "lib[\\w-+]+\\.so\\\" has bad ELF magic",
            "\\\"lib[\\w-+]+\\.so\\\" not found",
            "not a valid ELF[\\w\\s]+:[\\w\\s/\\.-]+lib[\\w-+]+\\.so"
    };
    /**
     * Filled by handleException for cold-start libraries failing on the main thread, and drained
     * by checkRemainTasks.
     */
    private static final CopyOnWriteArrayList<Runnable> pendingTasks = new CopyOnWriteArrayList<>();
    /**
     * Nothing in this class removes entries, so each library name passes the filter in
     * handleException at most once per process.
     */
    private static final CopyOnWriteArraySet<String> handlingLibs = new CopyOnWriteArraySet<>();
    /**
     * Once true, getStorage returns the in-memory store for the rest of the process.
     */
    private static final AtomicReference<Boolean> mmkvHandled = new AtomicReference<>(false);

    private static final String TAG = "BuildInSoFixManager";

    /**
     * 当catch到异常，调用这里。方便内部判断是否是加载系统编译So失败。
     *
     * @param libName   So名字
     * @param throwable 异常捕捉
     * @param loadInfo  上报信息
     * @return 正确的文件路径，异常情况返回null
     */
    public static String handleException(final String libName,
                                         Throwable throwable,
                                         final SoLoadInfo loadInfo) {
        // Returns a loadable path only on the synchronous branch (worker thread, library not in
        // the cold-start set); every other accepted case records the error and returns null,
        // leaving the fix to a posted task or to checkRemainTasks.
        if (!isBuildInSoFixEnabled()) {
            return null;
        }
        // Nothing to fix.
        if (TextUtils.isEmpty(libName) || throwable == null) {
            return null;
        }

        final String errMsg = SafeCollections.getMessage(throwable);
        if (TextUtils.isEmpty(errMsg)) {
            return null;
        }


        // 规则一：错误信息中包含了这些error keyword。
        boolean hitErrorRule = false;
        // A message passes if it contains any fixed keyword or any configured simple rule; both
        // checks are plain substring tests and do not look at the library name.
        for (String errorKeyword : errorKeywords) {
            if (errMsg.contains(errorKeyword)) {
                hitErrorRule = true;
                break;
            }
        }

        // 规则二：动态化的规则。
        Iterator ruleIterator = SafeCollections.iterator(getBuildInRules());
        // getBuildInRules loads the rule file on first use, so this may do file I/O the first time
        // it runs.
        while (ruleIterator.hasNext()) {
            if (errMsg.contains(((BuildInSoRuleInfo) ruleIterator.next()).getSimpleRule())) {
                hitErrorRule = true;
                break;
            }
        }

        if (!hitErrorRule) {
            return null;
        }

        // 每个So只处理一次。
        if (!handlingLibs.add(libName)) {
            return null;
        }

        // The handlingLibs check above runs only after the message has matched, so a library whose
        // first error does not match can still be handled on a later, matching error.
        final boolean isColdStartSo = coldStartSoNames.contains(libName);
        final boolean isMainThread = ThreadPool.isMainThread();
        final boolean isMmkv = TextUtils.equals("mmkv", libName);
        Logger2.i(TAG, "handleException libName:" + libName
                + ",isColdStartSo:" + isColdStartSo
                + ",isMainThread:" + isMainThread
                + ",isMmkv:" + isMmkv
                + "\nerrMsg:" + errMsg);
        // Switching to memory here means the record written just below, and every later store
        // access in this process, bypasses the MMKV-backed store while the mmkv library itself is
        // failing.
        if (isMmkv) {
            mmkvHandled.compareAndSet(false, true);
        }

        Runnable writeErrorInfoTask = new Runnable() {
            @Override
            public void run() {
                recordErrorInfo(libName, errMsg);
            }
        };

        Runnable fixTask = new Runnable() {
            @Override
            public void run() {
                // Scene 2 marks a fix posted to the background handler; the load info is reported
                // only when a fix step set a result type.
                loadInfo.setScene(2);
                runFixTask(libName, loadInfo);
                if (loadInfo.getResultType() != 0) {
                    ReportManager.getInstance().reportSoLoad(loadInfo);
                }
            }
        };

        // Dispatch by thread and library: worker thread with an ordinary library fixes
        // synchronously; worker thread with a cold-start library only records; main thread with an
        // ordinary library records and posts the fix; main thread with a cold-start library defers
        // even the recording.
        if (!isMainThread && !isColdStartSo) {
            writeErrorInfoTask.run();
            // Scene 1 marks the synchronous fix whose path is handed straight back to the caller.
            loadInfo.setScene(1);
            return runFixTask(libName, loadInfo);
        } else {
            if (!isMainThread) {
                writeErrorInfoTask.run();
                return null;
            }

            if (!isColdStartSo) {
                writeErrorInfoTask.run();
                // Recording runs first on the current thread so the store entry exists before the
                // posted fix reads it in prepareFixInfo.
                HandlerBuilder.shareHandler(ThreadBiz.BS).post("BuildInSoFixManager#handleException", fixTask);
                return null;
            }
        }
        //主线程加载冷启动So失败：保存到任务里，在checkRemainTasks中执行。
        pendingTasks.add(writeErrorInfoTask);
        return null;
    }

    /**
     * Writes a record only when a build-time info exists for the library and the stored record is
     * not equal to it, so repeated failures do not overwrite a record that is already there.
     */
    private static void recordErrorInfo(final String libName, String errMsg) {
        final BuildInSoInfo baseInfo = SoBuildInfoMap.getBuildInSoInfo(libName);
        if (baseInfo != null) {
            final FixStorage storage = getStorage();
            final BuildInSoInfo preInfo = JSONFormatUtils.fromJson(storage.get(libName), BuildInSoInfo.class);
            if (!baseInfo.equals(preInfo)) {
                Logger2.i(TAG, "record libName:" + libName + "\nbaseInfo:" + baseInfo + "\npreInfo:" + preInfo + "\nerrMsg:" + errMsg);
                Logger2.i(TAG, "record libName:" + libName + ",real");
                final BuildInSoInfo curInfo = baseInfo.copyWithSet(0, errMsg);
                storage.put(libName, JSONFormatUtils.toJson(curInfo));
            }
        }
    }

    /**
     * 如果找到的话，返回可以被加载的File信息。
     *
     * @param libName So名字
     * @return 修复后的So路径，失败返回null
     */
    private static String runFixTask(String libName, SoLoadInfo loadInfo) {
        // 按库名加锁，避免同一个So并发修复。
        String internedLibName = (libName + "_build_in").intern();
        // The interned string gives every caller in this process the same monitor for one library,
        // so two threads cannot copy the same file at once; other processes are held off only by
        // the 30-second status window in prepareFixInfo.
        synchronized (internedLibName) {
            try {
                BuildInSoInfo curInfo = prepareFixInfo(libName, loadInfo);
                if (curInfo == null) {
                    return null;
                }

                logFixTask(libName, curInfo, "start fix task");
                String soDirPath = PddSoLoader.getSoDirPath();
                // For libName "foo", version "12" and a 32-character md5, the directory is
                // "libfoo_12_" plus the md5; short mode drops the last 24 characters, leaving 8
                // md5 characters, and the file inside is always "libfoo.so".
                String expectFile = "lib" + libName + '_' + curInfo.vVersion + '_' + curInfo.md5;
                expectFile = PddSoLoader.isShortMode() ? expectFile.substring(0, expectFile.length() - 24) : expectFile;
                String expectDir = soDirPath + "/" + expectFile;
                String expectPath = expectDir + "/lib" + libName + ".so";
                String errMsg = null;
                long fixSoStartTime = System.currentTimeMillis();
                // A status-2 record means the app's own copy already matched, so no copy is
                // attempted; an existing file is only re-verified below.
                if (!new File(expectPath).exists() && curInfo.status != 2) {
                    errMsg = copyAndVerifySo(libName, loadInfo, curInfo, expectDir, expectPath);
                }

                if (new File(expectPath).exists()) {
                    final String appMd5 = SoUtil.getFileMd5(expectPath);
                    // Success needs the file's md5 to equal the recorded one, ignoring case; a
                    // missing or mismatching file falls through to the failure result.
                    if (!TextUtils.isEmpty(appMd5) && appMd5.equalsIgnoreCase(curInfo.md5)) {
                        logFixTask(libName, curInfo, "fix success path:" + expectDir);
                        // Result 4 distinguishes "already done and file still valid" from 1, a
                        // fresh successful fix.
                        if (loadInfo.getResultType() == 3) {
                            loadInfo.setResultType(4);
                        } else {
                            loadInfo.setResultType(1);
                        }
                        loadInfo.setSpendTime(System.currentTimeMillis() - fixSoStartTime);
                        return expectPath;
                    }
                }
                // Result 3 from prepareFixInfo is kept as is, so an "already done" record whose
                // file fails the check is not turned into a failure.
                if (loadInfo.getResultType() != 3) {
                    loadInfo.setFixMsg(errMsg);
                    loadInfo.setResultType(2);
                }
                loadInfo.setSpendTime(System.currentTimeMillis() - fixSoStartTime);
            } catch (Exception e) {
                // Any exception ends the attempt with null; the result type set so far is left
                // unchanged.
                Logger2.e(TAG, "fixTask err", e);
            }
        }
        return null;
    }

    /**
     * Returns the record to work on, or null when there is nothing to do; it also fills the load
     * info for reporting and clears stale or mismatching records.
     */
    private static BuildInSoInfo prepareFixInfo(String libName, SoLoadInfo loadInfo) {
        final FixStorage storage = getStorage();
        // 获取需要映射的json字符串
        String preInfoJson = storage.get(libName);
        BuildInSoInfo preInfo = JSONFormatUtils.fromJson(preInfoJson, BuildInSoInfo.class);
        if (preInfo == null) {
            return null;
        }

        if (!preInfo.isValid()) {
            clearStorageEntry(libName);
            return null;
        }

        // A record is trusted only if it still equals the current build-time info; otherwise it is
        // removed.
        final BuildInSoInfo baseInfo = SoBuildInfoMap.getBuildInSoInfo(libName);
        if (baseInfo == null || !baseInfo.isValid() || !baseInfo.equals(preInfo)) {
            // 信息异常，需要清理。
            logFixTask(libName, preInfo, "illegal data info, clear");
            clearStorageEntry(libName);
            return null;
        }

        loadInfo.setSoName(preInfo.soName);
        loadInfo.setMainThread(preInfo.loadThread);
        loadInfo.setLoadErr(preInfo.errorMsg);
        loadInfo.setRetryErr(preInfo.version);

        // Done records are returned rather than null so runFixTask still checks whether the fixed
        // file exists and matches.
        if (2 == preInfo.status
                || 3 == preInfo.status) {
            // 已处理过，不需要fix
            logFixTask(libName, preInfo, "already done");
            loadInfo.setResultType(3);
            loadInfo.setFixMsg("already done");
            return preInfo;
        }

        // A status-1 record younger than 30 seconds is taken to be an attempt already running,
        // possibly in another process sharing the multi-process store.
        if (1 == preInfo.status
                && System.currentTimeMillis() - preInfo.doTs <= 30000L) {
            logFixTask(libName, preInfo, "execute in 30s");
            loadInfo.setResultType(3);
            loadInfo.setFixMsg("30s limit");
            return null;
        }

        // The in-progress mark is saved before the slower rule match and copy so that concurrent
        // attempts see it.
        preInfo.status = 1;
        preInfo.doTs = System.currentTimeMillis();
        saveFixInfo(preInfo);

        // Matches against the error text stored with the record, not the current exception's
        // message.
        final boolean hitRule = matchErrorRule(libName, preInfo.errorMsg, loadInfo);
        logFixTask(libName, preInfo, "hit rule:" + hitRule);
        if (!hitRule) {
            loadInfo.setResultType(3);
            loadInfo.setFixMsg("not hit");
            clearStorageEntry(libName);
            return null;
        }
        return preInfo;
    }

    /***
     * 从APK中拷贝so文件并校验MD5，校验通过后重命名到目标路径。
     * @param libName So名字
     * @return 失败原因，没有则返回null
     */
    private static String copyAndVerifySo(String libName,
                                          SoLoadInfo loadInfo,
                                          BuildInSoInfo curInfo,
                                          String expectDir,
                                          String expectPath) {
        // The process name and timestamp in the temporary name keep parallel copies by several
        // processes from writing the same file.
        String tmpPath = expectDir + "/lib" + libName + "_" + FileUtils.getProcessName() + "_" + System.currentTimeMillis() + ".tmp";
        File soFile = new File(tmpPath);
        boolean decompressSuccess = BuildInSoFileUtils.copyLibFromApk(libName, expectDir, tmpPath);
        logFixTask(libName, curInfo, "copySoFileFromApk success:" + decompressSuccess);
        if (!decompressSuccess) {
            return "copy fail";
        }
        String errMsg = null;
        if (SafeCollections.exists(soFile)) {
            final String md5FromApk = SoUtil.getFileMd5(tmpPath);
            logFixTask(libName, curInfo, "md5FromApk:" + md5FromApk);
            boolean renamed = false;
            // The copy is accepted only if its md5 equals the recorded md5; otherwise it is
            // discarded with an error.
            if (!TextUtils.isEmpty(md5FromApk) && SafeCollections.equals(md5FromApk, curInfo.md5)) {
                //和App内部的So的MD5对比。
                final String md5FromApp = BuildInSoFileUtils.getSoFileMd5(libName);
                logFixTask(libName, curInfo, "md5FromApp:" + md5FromApp);
                // If the app's installed copy already has this md5, the load failure was not
                // caused by a bad file, so the record is set to status 2 and nothing is renamed.
                if (!SafeCollections.equals(md5FromApk, md5FromApp)) {
                    if (TextUtils.isEmpty(md5FromApp)) {
                        // 2 means the app's copy had no readable md5, 1 means it had a different
                        // one.
                        loadInfo.setHasNativeMd5(2);
                    } else {
                        loadInfo.setHasNativeMd5(1);
                    }
                    renamed = BuildInSoFileUtils.renameFile(soFile, new File(expectPath));
                    logFixTask(libName, curInfo, "renameSuccess:" + renamed);
                } else {
                    loadInfo.setHasNativeMd5(4);
                    logFixTask(libName, curInfo, "md5 equals not need fix, mark no need");
                    curInfo.status = 2;
                    saveFixInfo(curInfo);
                    errMsg = "md5 equals not need fix";
                }
            } else {
                errMsg = "apk md5 not satisfy fail";
            }
            // Any temporary file not moved into place is deleted so failed attempts leave no files
            // behind.
            if (!renamed) {
                PddSoLoader.deleteRecursively(soFile);
            } else {
                logFixTask(libName, curInfo, "rename success, mark fixed");
                // Marker files record the build-time version and build code inside the fixed
                // library's directory before the record is set to status 3.
                BuildInSoFileUtils.createNewFile(new File(expectDir, "version_" + curInfo.version));
                BuildInSoFileUtils.createNewFile(new File(expectDir, "buildInFix_" + AppBuildConfig.buildCode));
                markColdStartSo(libName, "buildInFix");
                curInfo.status = 3;
                saveFixInfo(curInfo);
            }
        } else {
            errMsg = "copy fail";
        }
        return errMsg;
    }

    /**
     * Built-in patterns are tried before configured ones; the first match wins and its pattern is
     * stored on the load info.
     */
    private static boolean matchErrorRule(String libName, String errMsg, SoLoadInfo loadInfo) {
        if (TextUtils.isEmpty(errMsg)) {
            return false;
        }

        for (String regExp : errorRegExps) {
            if (matchRegExp(libName, errMsg, loadInfo, regExp)) {
                return true;
            }
        }

        Iterator ruleIterator = SafeCollections.iterator(getBuildInRules());
        while (ruleIterator.hasNext()) {
            if (matchRegExp(libName, errMsg, loadInfo, ((BuildInSoRuleInfo) ruleIterator.next()).getRegExp())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchRegExp(String libName, String errMsg, SoLoadInfo loadInfo, String regExp) {
        try {
            Matcher matcher = Pattern.compile(regExp).matcher(errMsg);
            // For message 'dlopen failed: "libfoo.so" not found' and libName "foo", the second
            // built-in pattern matches '"libfoo.so" not found', which contains "foo", so it
            // succeeds; the contains check is a substring test, so "foo" would also accept
            // "libfoobar.so".
            while (matcher.find()) {
                //匹配到的内容需要包含libName。
                String group = matcher.group();
                if (!TextUtils.isEmpty(group) && group.contains(libName)) {
                    loadInfo.setRule(regExp);
                    return true;
                }
            }
        } catch (Exception e) {
            // An invalid configured pattern throws from compile; it is logged and counts as no
            // match.
            Logger2.e(TAG, "matchRegExp err regExp:" + regExp, e);
        }
        return false;
    }

    /**
     * 冷启动之后，触发的检查逻辑。
     */
    public static void checkRemainTasks() {
        // AB switches are applied first so the marker files read by getEnableState reflect them
        // when no earlier call has cached the state.
        initAbTests();
        // Disabled or rollback mode wipes all stored records, so nothing is fixed later from stale
        // data.
        if (isFixSkipped()) {
            getStorage().clear();
            return;
        }
        // 总开关
        if (!isBuildInSoFixEnabled()) {
            return;
        }
        // 同步执行的任务
        final CopyOnWriteArrayList<Runnable> pendingTasks = BuildInSoFixManager.pendingTasks;
        // Snapshot and clear before running so tasks added while these run are kept for the next
        // call instead of being lost.
        final List<Runnable> currentTasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        Iterator taskIterator = SafeCollections.iterator(currentTasks);
        while (taskIterator.hasNext()) {
            ((Runnable) taskIterator.next()).run();
        }

        final FixStorage storage = getStorage();
        final List<String> libNames = storage.getKeys();
        if (libNames.isEmpty()) {
            return;
        }

        Iterator libNameIterator = SafeCollections.iterator(libNames);
        while (libNameIterator.hasNext()) {
            final String libName = (String) libNameIterator.next();
            // 使用json存储的
            final String infoJson = storage.get(libName);
            if (TextUtils.isEmpty(infoJson)) {
                storage.remove(libName);
                continue;
            }
            final BuildInSoInfo curInfo = JSONFormatUtils.fromJson(infoJson, BuildInSoInfo.class);
            // 信息有效性校验
            if (curInfo == null || !curInfo.isValid()) {
                storage.remove(libName);
                continue;
            }

            BuildInSoInfo baseInfo = SoBuildInfoMap.getBuildInSoInfo(libName);
            if (baseInfo == null || !baseInfo.isValid() || !baseInfo.equals(curInfo)) {
                Logger2.i(TAG, "checkRemainTask libName:" + libName + "\nillegal data info, clear.");
                storage.remove(libName);
                continue;
            }

            if (curInfo.status == 3) {
                Logger2.i(TAG, "checkRemainTask libName:" + libName + "\nfixed, clear.");
                storage.remove(libName);
                continue;
            }

            // Status 2 records are kept but not fixed; status 1 records younger than 30 seconds
            // are left to the attempt that is running; everything older or newer is posted.
            if (curInfo.status == 2
                    || (1 == curInfo.status
                    && System.currentTimeMillis() - curInfo.doTs <= 30000L
            )) {
                continue;
            }

            // Each pending library gets its own posted task with scene 3; runFixTask repeats the
            // validation, so a record changed meanwhile is handled correctly.
            HandlerBuilder.shareHandler(ThreadBiz.BS).post("BuildInSoFixManager#checkRemainTask", new Runnable() {
                @Override
                public void run() {
                    SoLoadInfo loadInfo = new SoLoadInfo();
                    loadInfo.setScene(3);
                    runFixTask(libName, loadInfo);
                    if (loadInfo.getResultType() != 0) {
                        ReportManager.getInstance().reportSoLoad(loadInfo);
                    }
                }
            });
        }
    }

    private static void logFixTask(String libName, BuildInSoInfo info, String msg) {
        Logger2.i(TAG, "fixTask libName:" + libName + "\ncurInfo:" + info + "\n" + msg);
    }

    /**
     * Loads rules from buildInRule.config, which updateBuildInRuleConfig writes; invalid entries
     * are dropped, and a later change to the file is not reread in this process.
     */
    static void readBuildInRuleOnce() {
        if (ruleReadDone) {
            return;
        }
        ruleReadDone = true;
        try {
            final String configDirPath = PddSoLoader.getSoDirPath();
            final String configName = "buildInRule.config";
            final String configPath = configDirPath + "/" + configName;
            if (configDirPath != null && FileUtils.isValidFile(new File(configPath))) {
                final String configStr = FileUtils.readFile(configPath);
                Logger2.i(TAG, "readBuildInRuleOnce str:" + configStr);
                List<BuildInSoRuleInfo> ruleInfos = JSONFormatUtils.fromJson2List(configStr, BuildInSoRuleInfo.class);
                // The list is cleared only when the file exists and is readable; an unparsable
                // file still leaves it cleared.
                buildInRules.clear();
                if (!ruleInfos.isEmpty()) {
                    final List<BuildInSoRuleInfo> newRulesInfos = new ArrayList<>();
                    for (BuildInSoRuleInfo ruleInfo : ruleInfos) {
                        if (ruleInfo != null && ruleInfo.isValid()) {
                            newRulesInfos.add(ruleInfo);
                        }
                    }
                    buildInRules.addAll(newRulesInfos);
                }
            }
        } catch (Exception e) {
            Logger2.e(TAG, "readBuildInRuleOnce", e);
        }
    }

    static List<BuildInSoRuleInfo> getBuildInRules() {
        readBuildInRuleOnce();
        return buildInRules;
    }

    /**
     * Runs once per process; each step writes marker or config files that are read at the next
     * enable-state read or rule read.
     */
    private static void initAbTests() {
        if (abConfigInited) {
            return;
        }
        abConfigInited = true;
        runAndReportAb("ab_enable_build_in_so_fix_6910", new Runnable() {
            @Override
            public void run() {
                updateBuildInSoConfig();
            }
        });
        runAndReportAb("ab_enable_opt_parse_so_info_6970", new Runnable() {
            @Override
            public void run() {
                updateOptParseSoInfoConfig();
            }
        });
        runAndReportAb("dynamic_so_build_in_rule_7090", new Runnable() {
            @Override
            public void run() {
                updateBuildInRuleConfig();
            }
        });
        runAndReportAb("dynamic_so_enable_symbolic_link_7250", new Runnable() {
            @Override
            public void run() {
                updateSymbolicLinkConfig();
            }
        });
        initConfigFiles();
    }

    private static void runAndReportAb(String key, Runnable runnable) {
        // The config is applied immediately, before the listener is registered for the key.
        runnable.run();
        AbTestManager.registerExpListener(key, false, new ExpListener() {

        });
    }

    private static void updateBuildInSoConfig() {
        // Value 1 leaves only the enable marker (state 1), 3 leaves only the rollback marker
        // (state 3), any other value or an unparsable one removes both (state 2).
        int val = NumberParser.parseInt(AbTestManager.getValue("ab_enable_build_in_so_fix_6910", String.valueOf(0)), 0);
        if (val == 1) {
            Logger2.i(TAG, "updateConfig enable");
            handleConfigFile("buildInSoFixRollback.config", true);
            handleConfigFile("buildInSoFix.config", false);
        } else if (val == 3) {
            Logger2.i(TAG, "updateConfig rollback");
            handleConfigFile("buildInSoFixRollback.config", false);
            handleConfigFile("buildInSoFix.config", true);
        } else {
            Logger2.i(TAG, "updateConfig disable");
            //默认为不生效。
            handleConfigFile("buildInSoFixRollback.config", true);
            handleConfigFile("buildInSoFix.config", true);
        }
    }

    private static void updateOptParseSoInfoConfig() {
        // Value 1 leaves only SoInfoExactlyV2.config, 2 leaves only SoInfoLazyV2.config, and
        // anything else removes both.
        int val = NumberParser.parseInt(AbTestManager.getValue("ab_enable_opt_parse_so_info_6970", String.valueOf(0)), 0);
        if (val == 1) {
            Logger2.i(TAG, "updateOptParseSoInfo exactly");
            handleConfigFile("SoInfoLazyV2.config", true);
            handleConfigFile("SoInfoExactlyV2.config", false);
        } else if (val == 2) {
            Logger2.i(TAG, "updateOptParseSoInfo full_lazy");
            handleConfigFile("SoInfoLazyV2.config", false);
            handleConfigFile("SoInfoExactlyV2.config", true);
        } else {
            Logger2.i(TAG, "updateOptParseSoInfo no_lazy");
            //默认为不生效。
            handleConfigFile("SoInfoLazyV2.config", true);
            handleConfigFile("SoInfoExactlyV2.config", true);
        }
    }

    /**
     * Keeps buildInRule.config in step with the AB value: deleted when the value is empty or
     * parses to no rules, rewritten when its content differs, created when missing and non-empty.
     */
    private static void updateBuildInRuleConfig() {
        final String configDirPath = PddSoLoader.getSoDirPath();
        if (TextUtils.isEmpty(configDirPath)) {
            return;
        }

        try {
            final String configName = "buildInRule.config";
            final String configPath = configDirPath + "/" + configName;
            final String ruleConfigStr = AbTestManager.getValue("dynamic_so_build_in_rule_7090", null);
            final boolean emptyRuleConfig = TextUtils.isEmpty(ruleConfigStr)
                    || JSONFormatUtils.fromJson2List(ruleConfigStr, BuildInSoRuleInfo.class).isEmpty();

            boolean create = false;
            File configFile = new File(configPath);
            if (configFile.exists()) {
                //规则为空时删除配置文件
                if (emptyRuleConfig) {
                    PddSoLoader.deleteRecursively(configFile);
                } else if (!TextUtils.equals(FileUtils.readFile(configPath), ruleConfigStr)) {
                    create = true;
                    PddSoLoader.deleteRecursively(configFile);
                }
            } else {
                create = !emptyRuleConfig;
            }

            Logger2.i(TAG, "updateBuildInRule ruleConfig:" + ruleConfigStr + ",create:" + create);
            if (create) {
                //确保目录存在。
                SoUtil.mkdirSoPath();
                if (configFile.createNewFile()) {
                    BlackVersionConfig.writeConfigFile(configFile, ruleConfigStr);
                }
            }
        } catch (Exception e) {
            Logger2.e(TAG, "updateBuildInRule err", e);
        }
    }

    /**
     * The symbolic-link marker file exists exactly when the switch is on.
     */
    private static void updateSymbolicLinkConfig() {
        final boolean enable = AbTestManager.getBoolean("dynamic_so_enable_symbolic_link_7250", false);
        handleConfigFile(getSymbolicLinkConfigName(), !enable);
    }

    private static FixStorage getStorage() {
        // The in-memory store starts empty, so records saved to the persistent store earlier in
        // the process are not visible after the switch.
        if (NullUnboxGuard.unboxBoolean(mmkvHandled.get())) {
            return memoryStorage;
        }
        // Double-checked creation on the volatile field builds the MMKV store only on first use.
        if (storage == null) {
            synchronized (lock) {
                if (storage == null) {
                    storage = new PersistentFixStorage();
                }
            }
        }
        return storage;
    }

    private static void clearStorageEntry(String libName) {
        // Passing null is how a record is cleared; the in-memory store treats an empty value as
        // removal.
        getStorage().put(libName, null);
    }

    private static void saveFixInfo(BuildInSoInfo curInfo) {
        // A record without a name has no key to store under and is dropped.
        if (TextUtils.isEmpty(curInfo.soName)) {
            return;
        }
        getStorage().put(curInfo.soName, JSONFormatUtils.toJson(curInfo));
    }

    /**
     * Removes older marker files unconditionally; the build-specific ExactlyV2 marker is removed
     * only while transfer parsing is switched off.
     */
    private static void initConfigFiles() {
        handleConfigFile("optColdStartSoLock.config", true);
        handleConfigFile("SoInfoNoLazy.config", true);
        handleConfigFile("SoInfoExactly.config", true);

        if (!isTransferParseEnabled()) {
            handleConfigFile("SoInfoExactlyV2" + getExactlyV2Suffix(), true);
        }
    }

    public static boolean isTransferParseEnabled() {
        return AbTestManager.getBoolean("dynamic_so_enable_transfer_parse_so_info_to_exactly_6970", true);
    }

    /**
     * With build code 123 the full marker name is "SoInfoExactlyV2.config123", so a marker left by
     * an earlier build does not match the current one.
     */
    public static String getExactlyV2Suffix() {
        return ".config" + AppBuildConfig.buildCode;
    }

    /**
     * Creates the build-specific ExactlyV2 marker when build-time so info is found for the
     * library; the main process looks it up per ABI, other processes use the general lookup.
     */
    public static void markColdStartSo(String libName, String scene) {
        if (!isTransferParseEnabled()) {
            return;
        }
        if ((ProcessUtil.isMainProcess() ? AppBuildConfig.findSoInfoForAbi(libName)
                : AppBuildConfig.findSoInfo(libName)) != null) {
            Logger2.i(TAG, "checkColdStartSoAndCreateSignFile create by " + libName + ",scene:" + scene);
            handleConfigFile("SoInfoExactlyV2" + getExactlyV2Suffix(), false);
        }
    }


    /**
     * true deletes the file, false creates it, creating the so directory first; each direction
     * does nothing if the file is already in the wanted state.
     */
    private static void handleConfigFile(final String filename, final boolean deleteOrCreate) {
        final File lockFile = new File(PddSoLoader.getSoDirPath(), filename);
        Logger2.i(TAG, "handleConfigFile fileName:" + filename + ",deleteOrCreate:" + deleteOrCreate);
        if (deleteOrCreate) {
            if (SafeCollections.exists(lockFile)) {
                Logger2.i(TAG, "handleConfigFile real del fileName:" + filename);
                PddSoLoader.deleteRecursively(lockFile);
            }
        } else {
            if (!SafeCollections.exists(lockFile)) {
                //确保目录存在。
                SoUtil.mkdirSoPath();
                Logger2.i(TAG, "handleConfigFile real create fileName:" + filename);
                BuildInSoFileUtils.createNewFile(lockFile);
            }
        }
    }

    private static int getEnableState() {
        // The state is cached after the first read, so marker changes made later in the process do
        // not affect it.
        if (enableState == 0) { //初始化值是0。
            enableState = readEnableState();
            Logger2.i(TAG, "init enableBuildInSoFix:" + enableState);
        }
        return enableState;
    }

    private static int readEnableState() {
        final File rollbackFile = new File(PddSoLoader.getSoDirPath(), "buildInSoFixRollback.config");
        final File enableFile = new File(PddSoLoader.getSoDirPath(), "buildInSoFix.config");
        // The rollback marker wins over the enable marker; with neither present the state is 2,
        // meaning disabled.
        return SafeCollections.exists(rollbackFile) ? 3 : (SafeCollections.exists(enableFile) ? 1 : 2);
    }

    public static boolean isBuildInSoFixEnabled() {
        return getEnableState() == 1;
    }

    public static boolean isRollbackMode() {
        return getEnableState() == 3;
    }

    /**
     * Both disabled (2) and rollback (3) count as skipped, and checkRemainTasks then clears the
     * store.
     */
    private static boolean isFixSkipped() {
        final int enableState = getEnableState();
        return enableState == 2 || enableState == 3;
    }

    public static String getSymbolicLinkConfigName() {
        return "SymbolicLink.config";
    }


    /**
     * The minimal store used for fix records, keyed by library name with the record as JSON.
     */
    private interface FixStorage {
        void put(String libName, String curInfo);

        String get(String libName);

        void remove(String libName);

        List<String> getKeys();

        void clear();
    }


    private static class PersistentFixStorage implements FixStorage {
        /**
         * Multi-process mode lets every app process see the same records, which the 30-second
         * in-progress window depends on.
         */
        private final MmkvSharedPreferences store = new MmkvFactory.MmkvBuilder(ConfigType.BS, "build_in_so")
                .setProcessMode(MmkvFactory.ProcessMode.multiProcess)
                .build();

        @Override
        public void put(String libName, String curInfo) {
            store.putString(libName, curInfo);
        }

        @Override
        public String get(String libName) {
            return store.getRawString(libName);
        }

        @Override
        public void remove(String libName) {
            store.remove(libName);
        }

        @Override
        public List<String> getKeys() {
            List<String> keys = new ArrayList<>();
            String[] keyList = store.allKeys();
            if (keyList == null || keyList.length <= 0) {
                return keys;
            }
            for (String key : keyList) {
                if (!TextUtils.isEmpty(key)) {
                    keys.add(key);
                }
            }
            return keys;
        }

        @Override
        public void clear() {
            store.clear();
        }
    }

    private static class MemoryFixStorage implements FixStorage {

        private final ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();

        @Override
        public void put(String libName, String curInfo) {
            // ConcurrentHashMap does not accept null values, so an empty or null value removes the
            // key instead, matching how clearStorageEntry clears a record.
            if (TextUtils.isEmpty(curInfo)) {
                map.remove(libName);
            } else {
                SafeCollections.put(map, libName, curInfo);
            }
        }

        @Override
        public String get(String libName) {
            return SafeCollections.get(map, libName);
        }

        @Override
        public void remove(String libName) {
            map.remove(libName);
        }

        @Override
        public List<String> getKeys() {
            List<String> keys = new ArrayList<>();
            Set<String> libNames = ((AbstractMap<String, String>) map).keySet();
            if (libNames.size() > 0) {
                for (String libName : libNames) {
                    if (TextUtils.isEmpty(libName)) {
                        continue;
                    }
                    keys.add(libName);
                }
            }
            return keys;
        }

        @Override
        public void clear() {
            map.clear();
        }
    }
}
