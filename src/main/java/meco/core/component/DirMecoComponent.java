/*
 * Represents a component unpacked in one directory. srcPath holds config.json, the APK named by
 * the config, and the JNI libs and assets directories that ComponentPaths resolves. The config is
 * parsed once, lazily, and every other method depends on it for the APK name, asset hashes and lib
 * names. Read and hash failures are logged and turned into empty strings, zero or false rather
 * than thrown.
 */
package meco.core.component;

import android.text.TextUtils;

import com.android.a.a.a.a_2;
import com.android.base.common.util.FileHelper;
import com.android.base.common.util.JsonUtils;
import com.android.base.common.util.Md5Utils;
import com.android.base.common.util.QuickMd5Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import meco.core.MecoCoreManager;
import meco.core.fs.ComponentPaths;
import meco.logger.MLog;
import meco.statistic.idkey.impl.ComponentVerifyReport;

public class DirMecoComponent extends MecoComponent {
    private static final String TAG = "Meco.DirMecoComponent";
    public static final int QUICK_MD5_BUFFER_SIZE = 50;
    public static final String CONFIG = "config.json";
    public static final String AB_FALLBACK_SOFT_LINK = "ab_fallback_soft_link";

    private String srcPath;
    private MecoComponentConfig config;
    private String apkMd5;
    /**
     * Set after the first readConfig even when it fails, so a broken config.json is read at most
     * once and config may remain null.
     */
    private boolean hasReadConfig;

    public DirMecoComponent(String srcPath) {
        this.srcPath = srcPath;
    }

    @Override
    public boolean isComponentExist() {
        return new File(this.srcPath).exists();
    }

    @Override
    public String getSrcDirPath() {
        return this.srcPath;
    }

    @Override
    public MecoComponentConfig getConfig() {
        // Never returns null: if reading failed or parsed to null, a default MecoComponentConfig
        // is stored, and later calls skip readConfig.
        if (this.config == null) {
            readConfig();
            if (this.config == null) {
                this.config = new MecoComponentConfig();
            }
        }
        return this.config;
    }

    /**
     * Synchronized so concurrent first callers parse the file only once; a later caller sees
     * hasReadConfig and returns at once.
     */
    private synchronized void readConfig() {
        if (hasReadConfig) {
            return;
        }
        try {
            MLog.i(TAG, "readConfig: parse config by json");
            String configJson = FileHelper.readString(new File(srcPath, CONFIG), Charset.defaultCharset());
            config = MecoComponentConfig.fromStringByJSON(configJson);
            // A null parse gets one retry with fixConfigString's prefix added. Any exception,
            // including a failed read, is only logged and leaves config unset.
            if (config == null) {
                MLog.i(TAG, "readConfig: parse config by json fail, try again");
                config = MecoComponentConfig.fromStringByJSON(fixConfigString(configJson));
            }
        } catch (Exception e) {
            MLog.e(TAG, "readConfig: read config failed", e);
        } finally {
            hasReadConfig = true;
        }
        MLog.i(TAG, "readConfig: success %s", JsonUtils.toJson(config));
    }

    /** 补全缺失开头的 config 字符串 */
    private String fixConfigString(String configString) {
        return "{\"plu" + configString;
    }

    @Override
    String getApkMd5() {
        // The full MD5 is computed at most once per instance, and a failure is cached as an empty
        // string, so it is not retried.
        if (apkMd5 != null) {
            return apkMd5;
        }
        if (getConfig() == null) {
            apkMd5 = "";
            return apkMd5;
        }
        File apkFile = getApkFile();
        try {
            long start = System.currentTimeMillis();
            apkMd5 = Md5Utils.fileMd5(apkFile);
            MLog.i(TAG, "getApkMd5: timecost %d", System.currentTimeMillis() - start);
        } catch (IOException e) {
            MLog.e(TAG, "getApkMd5: read apk md5 failed", e);
            apkMd5 = "";
        }
        return apkMd5;
    }

    @Override
    String getApkMd5Quick() {
        try {
            return QuickMd5Utils.quickMd5(getApkFile(), QUICK_MD5_BUFFER_SIZE);
        } catch (IOException e) {
            MLog.e(TAG, "getApkMd5Quick: get quick md5 failed", e);
            return "";
        }
    }

    /**
     * The returned file may not exist. Only for the name "SystemWebViewApk", and only when the AB
     * config is present and AB_FALLBACK_SOFT_LINK parses as true, an existing SystemWebView.apk is
     * passed to FileHelper.symlink with the expected file. The report fires only when that call
     * returns true.
     */
    private File getApkFile() {
        String name = getConfig().getRealPluginName();
        File file = new File(srcPath, name);
        if (TextUtils.equals(name, "SystemWebViewApk") && !file.exists()) {
            a_2 abConfig = MecoCoreManager.getInstance().getAbConfig();
            if (abConfig != null && Boolean.parseBoolean(abConfig.b(AB_FALLBACK_SOFT_LINK, "true"))) {
                File fallback = new File(srcPath, "SystemWebView.apk");
                if (fallback.exists() && FileHelper.symlink(fallback, file)) {
                    ComponentVerifyReport.fallbackSoftLink();
                }
            }
        }
        return file;
    }

    @Override
    long getApkSize() {
        // Going through getApkFile may first create the fallback link. A missing file gives 0.
        File file = getApkFile();
        if (!file.exists()) {
            return 0;
        }
        return file.length();
    }

    @Override
    public String getApkFilePath() {
        // Uses the same srcPath and real plugin name as getApkFile but skips its fallback linking,
        // so the path may not exist yet.
        return ComponentPaths.getApkFilePath(srcPath, getConfig().getRealPluginName());
    }

    @Override
    String getJniLibMd5Quick(MecoComponentConfig.JniLibBean libBean) {
        // A null bean throws, while a missing file returns an empty string. The log runs before
        // the existence check, so a missing file logs File.lastModified's 0.
        if (libBean == null) {
            throw new IllegalArgumentException("libBean can not be NULL");
        }
        File file = new File(ComponentPaths.getJniLibsPath(srcPath), libBean.getLibName());
        MLog.i(TAG, "getJniLibMd5Quick: lib name: %s, last modified time: %d",
                libBean.getLibName(), file.lastModified());
        if (!file.exists()) {
            return "";
        }
        try {
            return QuickMd5Utils.quickMd5(file, QUICK_MD5_BUFFER_SIZE);
        } catch (IOException e) {
            MLog.e(TAG, "getJniLibMd5Quick: simple md5 failed", e);
            return "";
        }
    }

    @Override
    public boolean isAssetValid(String assetName) {
        // Valid only when the name is non-empty, the file exists, and its quick MD5 equals the
        // config's value for that name. A mismatch or a read error gives false.
        if (TextUtils.isEmpty(assetName)) {
            return false;
        }
        File file = new File(getAssetsPath(), assetName);
        if (!file.exists()) {
            return false;
        }
        try {
            return TextUtils.equals(getConfig().getAssetQuickMd5(assetName),
                    QuickMd5Utils.quickMd5(file, QUICK_MD5_BUFFER_SIZE));
        } catch (IOException e) {
            MLog.e(TAG, "get asset md5: simple md5 failed", e);
            return false;
        }
    }

    @Override
    public String getJniLibsPath() {
        return ComponentPaths.getJniLibsPath(srcPath);
    }

    @Override
    public String getAssetsPath() {
        return ComponentPaths.getAssetsPath(srcPath);
    }
}
