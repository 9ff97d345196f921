/*
 * Keeps the downloaded config on disk and tracks its cv/cvv version. saveData holds a
 * cross-process file lock while it does four things: it rejects a cv that is not newer than a
 * valid stored one, writes the bytes through LocalInfoUtil, empties the private "mango" directory,
 * and records the version as JSON in the key-value store and in LocalConfigVersionCache.
 * getLocalVersion prefers that in-memory cache when it is on. Otherwise it parses the stored JSON
 * once and memoises the result under the raw string. loadData takes the file path and AES key from
 * a remote config entry and can decrypt the file.
 */
package com.valdanor.pinduoduo.arch.config.storage;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.LocalConfigVer;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.cache.LocalConfigVersionCache;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalFileInfo;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

/**
 * 处理 Config 配置的文件存储问题
 */
public class LocalConfigStoreImpl implements LocalConfigStore {
    private static final String TAG = "PinRC.LocalConfigFile";
    /**
     * MMKV中保存本地配置版本信息的key
     */
    private static final String LOCAL_CONFIG_VERSION = "mango.local_config_version";
    /**
     * Keyed by the exact JSON string held in the key-value store. When the stored string changes,
     * lookups use the new key, so an older entry is never returned for the current value.
     */
    private final Map<String, LocalConfigVer> localVersions = new ConcurrentHashMap<>();

    private static volatile LocalConfigStoreImpl instance;

    /**
     * Serialises saveData across processes. Each of the four ways out of saveData releases it.
     */
    private final FileLockHelper saveLock;
    private final LocalConfigVersionCache cache;

    private LocalConfigStoreImpl() {
        saveLock = new FileLockHelper("save_config_lock_file");
        cache = LocalConfigVersionCache.getInstance();
    }

    public static LocalConfigStoreImpl get() {
        if (instance == null) {
            synchronized (LocalConfigStoreImpl.class) {
                if (instance == null) {
                    instance = new LocalConfigStoreImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 获取本地 mango 目录
     */
    private File getBackupDir() {
        // Context.getDir creates the directory if it is missing, so clearing it never fails
        // because the directory is absent.
        return PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
    }

    /**
     * Local Config Version存储在键值对 mango.local_config_version中，解析后按原始json缓存
     */
    private synchronized void loadLocalVersion() {
        // Runs under the instance monitor, so concurrent cache misses in getLocalVersion parse and
        // insert one at a time.
        String localVersion = Initializer.getMyMMKV().get(LOCAL_CONFIG_VERSION, "");

        if (null == localVersion) {
            Initializer.getMyMMKV().remove(LOCAL_CONFIG_VERSION);
            return;
        }
        // This exact string is already parsed, so there is nothing to do.
        if (localVersions.containsKey(localVersion)) {
            return;
        }
        LocalConfigVer localConfigVer = GsonUtil.fromJson(localVersion, LocalConfigVer.class);
        // Only valid versions are memoised. An invalid or unparsable value leaves the map
        // unchanged, so getLocalVersion returns empty and the next call tries to parse again.
        if (localConfigVer != null && localConfigVer.isValid()) {
            Logger2.info(TAG, "[readLocalVer] Init LocalConfigVer: %s", localConfigVer.toString());
            SafeCollections.put(localVersions, localVersion, localConfigVer);
        }

    }

    /**
     * 读取本地config文件
     *
     * @param isSuccess 为true时返回解密后的数据，否则返回文件原始数据
     * @return 无文件信息或读取失败时返回空数组
     */
    @Override
    public byte[] loadData(boolean isSuccess) {
        byte[] bytes;
        try {
            // The file path and key come from one JSON entry in the "base-support" KV. If parsing
            // yields null, nothing is read and an empty array is returned.
            String filePathByConfig = RemoteConfig.getRcProvider().createKv("base-support", true).get()
                    .get("2245023265AE4CF87D02C8B6BA991139", "");
            LocalFileInfo localFileInfo = GsonUtil.fromJson(filePathByConfig, LocalFileInfo.class);
            if (localFileInfo != null) {
                String localFileName = localFileInfo.filePath;
                String keyFromRemote = localFileInfo.key;

                // The key string's bytes, in the platform default charset, become the AES key spec
                // used for decryption.
                final SecretKeySpec keySpec = new SecretKeySpec(keyFromRemote.getBytes(), "AES");

                if (localFileName != null) {
                    File encodeFile = new File(localFileName);
                    bytes = MUtils.readFileBytes(encodeFile);
                    Logger2.info(TAG, "[loadData] load new data size: %s", bytes.length);

                    // true returns the decrypted bytes, false returns the bytes exactly as read
                    // from the file.
                    return isSuccess ? MUtils.aesDecryptWithCommonSpec(bytes, keySpec) : bytes;
                }
            }
        } catch (Exception e) {
            // Any exception while reading the entry, reading the file or decrypting is reported as
            // LoadDataError. Callers then see an empty array instead of an exception.
            MReporter.reportError(ErrorCode.LoadDataError.code, SafeCollections.stackTraceOf(e), "config");
            Logger2.error(TAG, "[loadData] load local config data fail", e);
            return new byte[0];
        }
        return new byte[0];
    }

    /**
     * 使用文件锁保证多进程写入，保存完成后更新本地版本并释放锁
     *
     * @throws IOException
     *          保存失败的情况
     */
    @Override
    public void saveData(byte[] data, boolean isSuccess, String iv, String cvv) throws IOException {
        Logger2.info(TAG, "[saveData] support mutil process");
        // Blocks saves from other processes until releaseLock. Every exit path below must release
        // it.
        saveLock.createProcessLock();

        final long startSaveFileCostTime = SystemClock.elapsedRealtime();  // 记录存本地耗时时间
        // The version check runs while the lock is held, so two processes cannot both pass it
        // against the same old stored version.
        if (!isUpgradeAllowed(iv)) {  // 判断 客户端本地 Config Version(存在MMKV) 与 服务端返回 Config Version，决定是否要升级 Config。
            saveLock.releaseLock();
            Logger2.info(TAG, "[saveData] Cv is not valid");
            return;
        }

        try {
            // 将新的内容存储到本地文件中
            LocalInfoUtil.saveData("2245023265AE4CF87D02C8B6BA991139", data, iv);
            // 卸载掉上一个文件 删除 mango 目录下的内容
            StorageUtils.clearDir(getBackupDir(), "BS");

            LocalInfoUtil.deleteUselessFiles();
        } catch (Throwable t) {
            // Released before rethrowing, so a failed write does not leave other processes
            // blocked.
            saveLock.releaseLock();
            throw t;
        }

        Logger2.info(TAG, "[saveData] use new file");

        // If the version cannot be recorded after the file was replaced, the flag is reset, the
        // lock is released, and IOException tells the caller the upgrade did not complete.
        if (saveLocalVersion(iv, cvv)) {
            Logger2.info(TAG, "[saveData] save localFile success");
        } else {
            Initializer.getMyMMKV().putBoolean("save_config_file_process_lock_flag", false);
            saveLock.releaseLock();

            throw new IOException("[saveData] Fail to upgrade localVersion");
        }

        RemoteConfigUtil.logStartupCost("save_to_local_file_version", startSaveFileCostTime);
        // This flag is reset to false before the lock is released on both completion paths.
        Initializer.getMyMMKV().putBoolean("save_config_file_process_lock_flag", false);
        Logger2.info(TAG, "[saveData] isSuccess: %s", saveLock.releaseLock());
    }

    /**
     * 检测是否有本地Config文件
     *
     * @return true 存在有效文件
     */
    public boolean hasDataFile() {
        boolean hasDataFile;
        String localName = LocalInfoUtil.getLocalFileName("2245023265AE4CF87D02C8B6BA991139");
        if (localName == null) {
            return false;
        }
        File localfile = new File(localName);
        // A file that exists but has zero length counts as no data file.
        hasDataFile = SafeCollections.exists(localfile) && localfile.length() != 0;
        Logger2.info(TAG, "[hasDataFile] check has date file: %s", hasDataFile);
        return hasDataFile;
    }

    @Override
    public boolean clear() {
        Logger2.info(TAG, "[clear] delete LocalConfigVersion");
        // Wipes the whole key-value store returned by Initializer.getMyMMKV, not only the version
        // key, then announces cv "0" to Dispatcher. Every path returns true.
        Initializer.getMyMMKV().clear();
        Dispatcher.get().onConfigVerChange("0");
        String curConfigPath = LocalInfoUtil.getLocalFileName("2245023265AE4CF87D02C8B6BA991139");
        if (curConfigPath == null) {
            return true;
        }
        StorageUtils.checkDir(new File(curConfigPath), "BS");
        return true;
    }

    /**
     * 升级Config的前提条件：
     * 1.传递过来的新版本CV校验通过;
     * 2.如果本地 MMKV 中无信息，即本地没安装 Config 文件，或者可能保存本地失败，则信任服务端返回结果，执行 Config 升级流程；
     * 3.传递过来的新版本 CV 比本地 MMKV 中的旧版本 CV 新 否则不执行升级流程
     *
     * @param iv 新版本CV
     * @return 是否允许升级 Config文件：true，允许；false，不允许；
     */
    private boolean isUpgradeAllowed(String iv) {
        // Traced cases. An invalid incoming cv returns false. A valid incoming cv with an empty or
        // invalid local cv, as after clear, returns true. With both valid, isNewerThan decides.
        final CvParser incomingParser = new CvParser(iv);

        // 2. 远程版本无效,直接返回
        if (!incomingParser.isValid()) {
            return false;
        }

        final String currentIV = getLocalVersion().cv;

        // 此处本地版本信息无效的话，用新版本更新本地
        if (TextUtils.isEmpty(currentIV) || !CvParser.isValidWithVersion(currentIV, true)) {
            return true;
        }
        // 3. 新版本比老版本还旧 直接pass
        return incomingParser.isNewerThan(new CvParser(currentIV));
    }

    @Override
    public LocalConfigVer getLocalVersion() {
        // 如果是开启内存cv缓存功能
        if (cache.isOpenCache()) {
            LocalConfigVer version = cache.getCacheVer();
            if (version != null && version.isValid()) {
                Logger2.info(TAG, "[getLocalVersion] config use cache version: %s", version);

                return version;
            }
        }

        // The default here is null, so a missing key returns the empty version without calling
        // loadLocalVersion.
        String curLocalVersion = Initializer.getMyMMKV().get(LOCAL_CONFIG_VERSION, null);

        if (null == curLocalVersion) {
            return LocalConfigVer.empty();
        }
        // A miss for this exact string triggers a parse. If nothing valid results, the lookup
        // below finds no entry and the empty version is returned.
        if (!localVersions.containsKey(curLocalVersion)) {
            loadLocalVersion();
        }
        LocalConfigVer mLocalConfigVer = SafeCollections.get(localVersions, curLocalVersion);
        return mLocalConfigVer == null ? LocalConfigVer.empty() : mLocalConfigVer;
    }

    /**
     * 保存本地版本到MMKV并更新版本缓存
     */
    private synchronized boolean saveLocalVersion(String version, String cvv) {
        LocalConfigVer configVer = new LocalConfigVer(version, cvv);
        boolean isSave = false;
        // An invalid version writes nothing and returns false, which makes saveData throw
        // IOException.
        if (configVer.isValid()) { // 确保cv有效才使用
            isSave = Initializer.getMyMMKV().put(LOCAL_CONFIG_VERSION, GsonUtil.toJson(configVer));
            // The cache is updated even when put returned false.
            updateVersionCache(configVer);

            Logger2.info(TAG, "[saveLocalVersion] local version updated to %s", configVer.toString());
        }
        return isSave;
    }

    /**
     * If the memory cache is already on, its version is just replaced. Otherwise the version is
     * read back through getLocalVersion; called from the synchronized saveLocalVersion, this
     * re-enters the same monitor. A match means storage holds what was written. A mismatch turns
     * the cache on, stores the new version there and reports both versions, so later
     * getLocalVersion calls return the in-memory one.
     */
    private void updateVersionCache(LocalConfigVer configVer) {
        if (cache.isOpenCache()) {
            cache.setCacheVer(configVer);
        } else {
            LocalConfigVer mmkvVer = getLocalVersion();
            // 缓存版本严格等于mmkv版本，可以继续使用mmkv
            if (mmkvVer.equals(configVer)) {
                return;
            }

            cache.setOpenCache(true);
            cache.setCacheVer(configVer);
            MReporter.reportMmkvVersionError("configVerError", configVer.toString(), mmkvVer.toString());
        }
    }
}
