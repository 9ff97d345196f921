/*
 * Persists the raw config payload as a file in an app-private directory and keeps its version (cv
 * plus a second version string) as JSON in the mango key-value store. saveData encrypts when
 * needed, rejects empty output and, via getLocalVersion, checks that the new cv is newer than the
 * stored one. It then writes the file and records the version. When the control-center switch is
 * on, that work runs under a process lock that is released before each return or explicit throw.
 * Parsed versions are cached by their JSON string, so repeated lookups skip Gson, and clear wipes
 * both the whole kv store and the file.
 */
package com.valdanor.pinduoduo.arch.config.mango.storage;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessLockInfoUtil;
import com.valdanor.pinduoduo.arch.config.mango.bean.LocalConfigVer;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalConfigFile implements ILocalConfigProvider {
    private static final String TAG = "Mango.LocalConfigFile";

    private static final String LOCAL_DIR = "mango";
    private static final String RAW_CONFIG_DATA = "raw_config_data.json";

    private final File localConfigDir;

    private final File localConfigFile;

    /**
     * Maps the stored version JSON string to its parsed object. Keying by the raw string means a
     * newly written version is parsed afresh, while entries for older strings stay in the map.
     */
    private Map<String, LocalConfigVer> cacheVer = new ConcurrentHashMap<>();

    private static volatile LocalConfigFile INSTANCE = null;

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the directory is private to the app.
     */
    private LocalConfigFile() {
        localConfigDir = Foundation.instance().app().getDir(LOCAL_DIR, 0);
        localConfigFile = new File(localConfigDir, RAW_CONFIG_DATA);
    }

    public static LocalConfigFile get() {
        if (INSTANCE == null) {
            synchronized (LocalConfigFile.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalConfigFile();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Synchronized so concurrent getLocalVersion callers parse and insert a given version string
     * once; the containsKey check inside the lock skips work another thread already did. Only
     * versions that parse and pass isValid are cached, so an invalid string is parsed again on
     * every lookup.
     */
    private synchronized void readLocalVer() {
        String localConfigVersionKey = Initializer.getMangoKv().get("mango.local_config_version", "");
        if (localConfigVersionKey == null) {
            Initializer.getMangoKv().remove("mango.local_config_version");
            return;
        }

        if (cacheVer.containsKey(localConfigVersionKey)) {
            return;
        }

        LocalConfigVer version = GsonUtil.fromJson(localConfigVersionKey, LocalConfigVer.class);
        if (version != null && version.isValid()) {
            MLog.i("Init LocalConfigVer: " + version.toString());
            cacheVer.put(localConfigVersionKey, version);
        }
    }

    /**
     * Reads the whole file and decrypts it when isEncrypted. An IOException anywhere in the block
     * yields an empty array instead, so callers must treat length zero as no local data.
     */
    @Override
    public byte[] loadData(boolean isEncrypted) {
        byte[] data;

        try {
            data = MUtils.readFromFile(localConfigFile);
            return isEncrypted ? MUtils.decryptLocalConfig(data) : data;
        } catch (IOException e) {
            Logger.info(TAG, "load local config data fail", e);
            return new byte[0];
        }
    }

    /**
     * Save local config data to local config file
     * @param data local config data
     * @param isEncrypted with encryption handler
     */
    @Override
    public synchronized void saveData(byte[] data, boolean isEncrypted, String curCv, String styVersion) throws IOException {
        // With this switch on, a process lock named save_config_lock_file guards the write. With
        // it off, lockPair stays null and each releaseLock call gets false.
        boolean isEnableUpdateConfigSwitch = ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch();
        Pair lockPair = null;

        if (isEnableUpdateConfigSwitch) {
            Logger.info(TAG, "saveData support mutil process");
            lockPair =  ProcessLockInfoUtil.createProcessLock("save_config_lock_file");
        }

        // record take time when write to local file
        long beginTime = SystemClock.elapsedRealtime();

        byte[] dataEncrypted;
        // The file always holds encrypted bytes: plain input is encrypted here, and input already
        // encrypted is written as is.
        if (!isEncrypted) {
            dataEncrypted = MUtils.encryptLocalConfig(data);
        } else {
            dataEncrypted = data;
        }

        // A null or empty result would replace stored data with nothing, so it is refused. The
        // lock is released first so other processes are not left waiting.
        if (dataEncrypted == null || dataEncrypted.length <= 0) {
            Logger.info(TAG, "saveData encrypted empty isSuccess: " + ProcessLockInfoUtil.releaseLock(isEnableUpdateConfigSwitch, lockPair));
            throw new IOException("[saveData] Not allowed to write empty config to local file");
        }

        // A cv that fails the format or environment checks, or is not newer than the stored one,
        // is skipped quietly with no exception and no write.
        if (!validateCv(curCv)) {
            ProcessLockInfoUtil.releaseLock(isEnableUpdateConfigSwitch, lockPair);
            Logger.info(TAG, "[saveData] Cv is not valid");
            return;
        }

        // Optionally removes files in the config directory that match the
        // raw_config_data.json.temp- prefix before the new write starts.
        if (ControlCenterHelper.getControlCenter().deleteUselessTempFile()) {
            boolean isSuccess = MUtils.delTempFile(localConfigDir.getAbsolutePath(), RAW_CONFIG_DATA + ".temp-");
            Logger.info(TAG,"delete useless temp file result: " + isSuccess);
        }

        // safely upgrade config file
        try {
            MUtils.safelyWriteToFile(dataEncrypted, localConfigDir.getAbsolutePath(), localConfigFile.getName());
        } catch (IOException e) {
            // Resets the kv flag to false and releases the lock before rethrowing, so a failed
            // write leaves neither behind.
            Initializer.getMangoKv().putBoolean("save_config_file_process_lock_flag", false);
            ProcessLockInfoUtil.releaseLock(isEnableUpdateConfigSwitch, lockPair);
            throw e;
        }

        // The version is recorded only after the file write succeeded. If storing it fails, the
        // method throws even though the file already holds the new data.
        boolean isSaveLocalVerOk = saveLocalVersion(curCv, styVersion);
        if (isSaveLocalVerOk) {
            Logger.info(TAG, "save localFile success");

            // report performance
            Util.printStartupCost("save_to_local_file_version", beginTime);

            Initializer.getMangoKv().putBoolean("save_config_file_process_lock_flag", false);
            Logger.info(TAG, "saveData isSuccess: " + ProcessLockInfoUtil.releaseLock(isEnableUpdateConfigSwitch, lockPair));
        } else {
            Initializer.getMangoKv().putBoolean("save_config_file_process_lock_flag", false);
            ProcessLockInfoUtil.releaseLock(isEnableUpdateConfigSwitch, lockPair);
            throw new IOException("[saveData] Fail to upgrade localVersion");
        }
    }

    /**
     * Whether the local config file exists and is not empty
     * @return true if local config file has data
     */
    public boolean hasDataBottomFile() {
        return localConfigFile != null && localConfigFile.exists() && localConfigFile.length() != 0;
    }

    @Override
    public boolean clear() {
        Logger.info(TAG, "delete LocalConfigVersion");
        // Clears every key in the mango kv store, not only the version entry, and tells the
        // dispatcher the version is now "0". With no file present the result is true.
        Initializer.getMangoKv().clear();
        Dispatcher.get().onConfigVerChange("0");
        if(!localConfigFile.exists()){
            return true;
        }
        Logger.info(TAG, "delete LocalConfigFile");
        return localConfigFile.delete();
    }

    /**
     * Returns false for a cv that fails the length or environment check. If the stored cv is
     * non-empty and valid for this app version, the new cv must be strictly newer: a higher app
     * version, or the same app version and a higher config version. Otherwise any valid cv passes.
     * Example: stored and new both with app version 061000 and config version 00000100 give false,
     * so re-saving an equal cv is skipped.
     */
    private boolean validateCv(String curCv) {
        CvParser cv = new CvParser(curCv);
        if (!cv.isValid()) {
            return false;
        }
        LocalConfigVer localConfigVer = getLocalVersion();
        final String localCv = localConfigVer.cv;
        if (!TextUtils.isEmpty(localCv) && CvParser.isValidCv(localCv, true)) {
            return cv.compare(new CvParser(localCv));
        }
        return true;
    }

    @Override
    public LocalConfigVer getLocalVersion() {
        // The null default separates a missing entry, which returns the empty version without
        // touching the cache.
        String localConfigVersionKey = Initializer.getMangoKv().get("mango.local_config_version", null);
        if (localConfigVersionKey == null) {
            return LocalConfigVer.empty();
        }

        if (!cacheVer.containsKey(localConfigVersionKey)) {
            readLocalVer();
        }
        LocalConfigVer ver = cacheVer.get(localConfigVersionKey);
        // Falls back to the empty version when the stored JSON did not parse or was not valid, so
        // callers never receive null.
        if (ver == null) {
            ver = LocalConfigVer.empty();
        }

        return ver;
    }


    /**
     * To update config version in local kv, internal
     */
    private synchronized boolean saveLocalVersion(String curCv, String styVersion) {
        // Only a version that passes isValid is stored. Otherwise the result is false, which makes
        // saveData throw.
        LocalConfigVer version = new LocalConfigVer(curCv, styVersion);
        boolean ret = false;
        if (version.isValid()) {
            ret = Initializer.getMangoKv().put("mango.local_config_version", GsonUtil.toJson(version));
            Logger.info(TAG, "local version updated to %s", version.toString());
        }
        return ret;
    }
}
