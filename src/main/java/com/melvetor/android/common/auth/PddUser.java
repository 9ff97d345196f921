/*
 * Resolves the current user's access token and uid from three sources. One is ConfigPrefs, which
 * the experiment flags call MMKV; another is the JSON file "pinUserFile" in the app files
 * directory, loaded into static fields; the last is in-memory fallback fields. The order of these
 * sources depends on the flags and on whether the code runs in the main process. All file loading
 * goes through the synchronized syncCache, which loads the file once unless forced and replaces
 * null fields with empty strings. Outside the process named after the package, syncCache also
 * schedules one worker task that registers AccountObserver and hands the token to
 * TokenRefreshStrategy.
 */
package com.melvetor.android.common.auth;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.config.ConfigPrefs;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.startup.ExpHelper;
import com.valdanor.pinduoduo.basekit.app.PddAppHolder;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceInfo2;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PddUser {
    /**
     * 灰度读取token是否优先使用MMKV
     */
    private static boolean tokenMmkvEnabled = ExpHelper.getExpFlag(
            "ab_token_mmkv_refresh_70600", false);

    /**
     * 灰度读取uid是否优先使用MMKV
     */
    private static boolean uidUinMmkvEnabled = ExpHelper.getExpFlag(
            "ab_uid_uin_mmkv_refresh_71700", false);

    /**
     * 使用内存缓存时, 是否检查 Uid 有效性
     */
    private static boolean checkUidUinEnabled = ExpHelper.getExpFlag(
            "ab_check_uid_uin_71700", false);

    /**
     * The order depends on the process. A child process with the flag on tries prefs, then the
     * cache file, then the memory token. The main process, or any process with the flag off, tries
     * the cache file, then prefs, then the memory token.
     */
    public static String getAccessToken() {
        // 子进程 && 灰度优先 MMKV 读取, 不可用使用 file
        if (tokenMmkvEnabled && !ProcessState.isMainProcess()) {
            String token = ConfigPrefs.getInstance().getAccessToken();
            if (!TextUtils.isEmpty(token)) return token;
        }
        // 读取文件缓存
        refreshCache();
        // refreshCache has just assigned memoryCacheValid, so unboxing it here never sees null.
        if (memoryCacheValid && !TextUtils.isEmpty(cachedAccessToken)) {
            return cachedAccessToken;
        }
        // 灰度关闭 || 主进程不使用 MMKV
        if (!tokenMmkvEnabled || ProcessState.isMainProcess()) {
            String token = ConfigPrefs.getInstance().getAccessToken();
            if (!TextUtils.isEmpty(token)) return token;
        }
        // 仅首次使用内存 token 时上报
        if (!memoryTokenWarned && !TextUtils.isEmpty(memoryToken)) {
            memoryTokenWarned = true;
            EventTracker.event().module(100058).errorCode(61300)
                    .message("use memory token instead").track();
        }
        return memoryToken;
    }

    /**
     * When checkUidUinEnabled is off, an existing cache file is used even if its uid is empty, so
     * "" is returned without trying prefs. With the flag on, an empty cached uid falls through to
     * prefs and then to fallbackUid.
     */
    public static String getUid() {
        // 子进程 && 灰度优先 MMKV 读取, 不可用使用 file
        if (uidUinMmkvEnabled && !ProcessState.isMainProcess()) {
            String uid = ConfigPrefs.getInstance().getUserUid();
            if (!TextUtils.isEmpty(uid)) return uid;
        }
        refreshCache();
        // 不校验时, 内存可用即返回
        // 校验时, 需要 Uid 非空
        if (checkUidUinEnabled) {
            if (memoryCacheValid && !TextUtils.isEmpty(cachedUid)) {
                return cachedUid;
            }
        } else if (memoryCacheValid) {
            return cachedUid;
        }
        String uid = ConfigPrefs.getInstance().getUserUid();
        if (!TextUtils.isEmpty(uid)) return uid;
        return fallbackUid;
    }

    private static final String TAG = "Pdd.PDDUser";

    /**
     * Created lazily by syncCache under the class lock.
     */
    private static File cacheFile;

    private static String cachedAccessToken;
    private static String cachedUid;
    private static String cachedUin;
    private static String cachedLoginTime;

    private static String fallbackUid;
    private static String memoryToken;
    private static String fallbackUin;

    /**
     * Null means the file has never been checked; after that it records whether the file existed
     * at the last load.
     */
    private static Boolean memoryCacheValid = null;
    /**
     * Set true before the registration task runs, so syncCache schedules that task at most once at
     * a time. The task then overwrites it with the registration result; a false result lets a
     * later syncCache schedule it again.
     */
    private static boolean observerRegistered = false;

    private static boolean memoryTokenWarned = false;

    /**
     * Returns false only when no context is available or when running in the process named after
     * the package. A thrown error is reported but still returns true, so that case is not retried.
     */
    private static boolean registerAccountObserver(Context context) {
        try {
            if (context == null) {
                context = PddActivityThread.currentApplication();
            }
            if (context == null || TextUtils.equals(PddActivityThread.currentProcessName(), PddActivityThread.currentPackageName())) {
                return false;
            }
            context.getContentResolver().registerContentObserver(
                    AuthNotifyProvider.getBaseUri(), true, new AccountObserver(null));
            return true;
        } catch (Throwable e) {
            Logger2.info(TAG, e);
            reportObserverError(e);
            return true;
        }

    }


    /**
     * Sends event 47002 with the stack trace plus build, ROM and device details to diagnose
     * registration failures.
     */
    private static void reportObserverError(Throwable e) {
        Map<String, String> reportErrorMap = new HashMap<String, String>();
        reportErrorMap.put("errorStack", Log.getStackTraceString(e));
        reportErrorMap.put("errorName", e.getClass().getName());
        reportErrorMap.put("instrumentation", PddActivityThread.getInstrumentationName());
        reportErrorMap.put("uid", String.valueOf(android.os.Process.myUid()));
        reportErrorMap.put("channel", PddAppHolder.getApp().getChannel());
        reportErrorMap.put("is_lite", String.valueOf(AppBuildConfig.isDevBuild));
        reportErrorMap.put("interval_version", AppBuildConfig.buildCode);
        reportErrorMap.put("android_os", Build.VERSION.RELEASE);
        reportErrorMap.put("patch_version", String.valueOf(AppBuildConfig.patchLevel));
        reportErrorMap.put("manufacturer", Build.MANUFACTURER.toLowerCase());
        reportErrorMap.put("sdk_int", String.valueOf(android.os.Build.VERSION.SDK_INT));

        reportErrorMap.put("market_model", DeviceInfo2.getMarketModel());
        reportErrorMap.put("commit_id", AppBuildConfig.commitId);
        reportErrorMap.put("board", Build.BOARD);
        reportErrorMap.put("hardware", Build.HARDWARE);
        reportErrorMap.put("rom_version", RomOsUtil.getRomVersion());
        reportErrorMap.put("ota_version", DeviceInfo2.getRomVersion());

        EventTracker.event().module(100058).errorCode(47002)
                .message("observerChanged error").payload(reportErrorMap).track();
    }

    /**
     * This is the non-forcing entry. After the first load it only re-applies the empty-string
     * defaults and the observer check.
     */
    private static synchronized void refreshCache() {
        PddUser.syncCache(false);
    }

    /**
     * Rereads the file when it has never been loaded or when force is true; otherwise it keeps the
     * values already in memory.
     */
    static synchronized void syncCache(boolean force) {
        if (memoryCacheValid == null || force) {
            long start = System.currentTimeMillis();
            if (cacheFile == null) {
                cacheFile = new File(PddActivityThread.currentApplication().getFilesDir(), "pinUserFile");
            }
            // If the file is missing, this becomes false and the earlier cached values stay in
            // place. The getters ignore those values because they check this flag first.
            memoryCacheValid = IoUtils.isExistingFile(cacheFile);
            if (memoryCacheValid) {
                String content = IoUtils.readFileToString(cacheFile);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // optString returns "" for missing keys. A parse failure keeps the earlier
                        // values while memoryCacheValid stays true.
                        JSONObject json = new JSONObject(content);
                        cachedAccessToken = json.optString("access_token", "");
                        cachedUid = json.optString("uid", "");
                        cachedUin = json.optString("uin", "");
                        cachedLoginTime = json.optString("login_time", "");
                    } catch (Exception exception) {
                        Logger2.info(TAG, exception);
                    }
                }
                long consume = System.currentTimeMillis() - start;
                Logger2.info(TAG, "syncCache cacheUid " + cachedUid + " cacheUin " + cachedUin + " consume " + consume);
            } else {
                Logger2.info(TAG, "syncCache memoryCache " + memoryCacheValid + " force " + force);
            }
        }
        // Normalising to "" here means the getters never return null from these fields.
        if (cachedUid == null) {
            cachedUid = "";
        }
        if (cachedAccessToken == null) {
            cachedAccessToken = "";
        }
        if (cachedUin == null) {
            cachedUin = "";
        }
        if (fallbackUid == null) {
            fallbackUid = "";
        }
        if (memoryToken == null) {
            memoryToken = "";
        }
        if (fallbackUin == null) {
            fallbackUin = "";
        }
        if (!observerRegistered) {
            observerRegistered = true;
            // Registration is posted to the Login worker thread rather than run while holding the
            // class lock.
            if (!TextUtils.equals(PddActivityThread.currentProcessName(), PddActivityThread.currentPackageName())) {
                ThreadPool.getInstance().newWorkerHandler(ThreadBiz.Login)
                        .post("PDDUser#observerAcountChanged",
                                () -> initAccountListener());
            }
        }


    }


    /**
     * Runs on the Login worker thread. When ab_token_force_refresh_65900 is on, it rereads the
     * file before passing the token to TokenRefreshStrategy, which stores it as a baseline in
     * child processes.
     */
    private static void initAccountListener() {
        observerRegistered = registerAccountObserver(NewBaseApplication.getApplication());
        if (AbTestManager.getAbTest().isFlowControl("ab_token_force_refresh_65900", false)) {
            syncCache(true);
        }
        TokenRefreshStrategy.onTokenUpdated(cachedAccessToken);

    }

    /**
     * Shared error reporter; AuthNotifyProvider calls it with 47003. The event id becomes the
     * error code under module 100058.
     */
    static void reportError(String errMsg, Throwable e, int eventId) {
        Map<String, String> reportErrorMap = new HashMap<String, String>();
        reportErrorMap.put("errorStack", Log.getStackTraceString(e));
        reportErrorMap.put("errorName", e.getClass().getName());
        reportErrorMap.put("instrumentation", PddActivityThread.getInstrumentationName());

        EventTracker.event().module(100058).errorCode(eventId)
                .message(errMsg).payload(reportErrorMap).track();
    }
}
