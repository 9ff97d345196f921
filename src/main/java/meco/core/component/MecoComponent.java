/*
 * Decides whether an installed component can be used, and keeps a small key/value file and marker
 * files beside it. Subclasses supply the config, the file paths, the APK size and the hash
 * readings. This class runs them through an ordered chain of checks and reports the time each step
 * took. Hash, native-library and signature results are cached per instance in Boolean fields, so
 * repeated availability calls do not re-read files. The poison marker written by markIllegal is
 * checked on every call and is never cached, so it takes effect at once.
 */
package meco.core.component;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.base.common.util.CloseUtils;
import com.android.base.common.util.CoreFlavor;
import com.android.base.common.util.FileUtils;
import com.android.base.common.util.ObjectStringifier;
import com.android.base.common.util.Stopwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import meco.core.MecoCoreManager;
import meco.core.MecoSdkInfo;
import meco.core.util.AndroidSCompat;
import meco.core.util.RsaSignatureVerifier;
import meco.core.util.VersionComparator;
import meco.logger.MLog;
import meco.statistic.idkey.impl.ComponentVerifyReport;
import meco.statistic.kv.info.MecoSoLibVerifyInfo;
import meco.statistic.kv.info.time.MecoComponentVerifyTimecostInfo;
import meco.statistic.kv.info.time.MecoSoLibVerifyTimecostInfo;

/**
 * Components are ordered by config version. A component with no config sorts below one that has a
 * config.
 */
public abstract class MecoComponent implements Comparable<MecoComponent> {
    public static final String OAT = "oat";
    public static final String ODEX = "odex";
    public static final String MOVING_FILE_NAME = "moving";
    public static final String POISON_FILE_NAME = "poison";
    public static final String UPDATE_FILE_NAME = "markUpdate";
    public static final String COMP_EXTRA_FILE = "compExtraData";

    /**
     * Passed as the key to RsaSignatureVerifier.decrypt in isSignatureAvailable. Any change here
     * alters the outcome of every signature check.
     */
    private static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzH8q0+dtUWGu9l13gywI\n" +
            "mDYVF3FN8VKfyoAKS1vRQlXKslPf45oQSOgIWbC/jsQz+tp4etnJ98VUtKNm4Vsq\n" +
            "Vj0/dZ8R7//nqfVl513pN1tBZGPoguRaexG3bRmWrIC6yX1ppHx9G2Y7G2TBq/s/\n" +
            "9gYOvk2nZYrb8Aa6l9ORhE2qSQ0qn2t3FUtGS7AbL0THfOY+7EoV1R4KCKz+Cfi1\n" +
            "Psh/1+4x9V6KP+58imF+n3Xb3DL1FA6xlxDDIvSOREDK2BTFAALo7Q/NxsKbwVq3\n" +
            "xet6jhZrYKOTnN7FAQudsUv8TPOL6tViJ5ZFPJpsD/8QBcTCIFk1EhNAII9jjIpl\n" +
            "CwIDAQAB";

    /**
     * Built from toString() during field initialisation, which runs before any subclass
     * constructor body. Each instance logs under its own tag.
     */
    private final String TAG = "Meco.MecoComponent_" + this.toString();
    /**
     * Shared by all components and filled lazily by isUseMecoOnAndroidS. Null means not yet
     * computed; once set, later calls reuse the stored value.
     */
    private volatile static AtomicBoolean useMecoOnAndroidS = null;

    /**
     * Cached check results. Null means the check has not run yet. Nothing in this class resets
     * them to null, so a result stays for the object's lifetime.
     */
    private Boolean isSignatureAvailable;
    private Boolean isQuickMd5Available;
    private Boolean isMd5Available;
    private Boolean isJniLibAvailable;
    /**
     * Stays null until loadDataToProperties finds the extra-data file. setCompExtraData writes
     * only to disk, so this copy reflects a write only after another load.
     */
    private Properties properties;

    public abstract MecoComponentConfig getConfig();

    public abstract String getApkFilePath();

    public abstract String getJniLibsPath();

    public abstract String getAssetsPath();

    public abstract String getSrcDirPath();

    public abstract boolean isComponentExist();

    abstract long getApkSize();

    abstract String getApkMd5();

    abstract String getApkMd5Quick();

    abstract String getJniLibMd5Quick(MecoComponentConfig.JniLibBean jniInfo);

    public abstract boolean isAssetValid(String assetName);

    /**
     * Returns an empty string rather than null when there is no config.
     */
    public String getVersion() {
        return getConfig() == null ? "" : getConfig().getVersion();
    }

    public String getChromiumVersion() {
        return getConfig() == null ? "" : getConfig().getChromiumVersion();
    }

    public String getFeatures() {
        return getConfig() == null ? "" : getConfig().getFeatures();
    }

    /**
     * If the source dir is empty or the file is absent, the existing properties are left
     * untouched, not cleared. On an IOException the new Properties keeps whatever was read before
     * the error.
     */
    public void loadDataToProperties() {
        String srcDirPath = getSrcDirPath();
        if (TextUtils.isEmpty(srcDirPath)) {
            return;
        }

        File compExtraDataFile = new File(srcDirPath, COMP_EXTRA_FILE);
        if (!compExtraDataFile.exists()) {
            return;
        }

        properties = new Properties();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(compExtraDataFile);
            properties.load(fileInputStream);
            MLog.i(TAG, "loadDataToProperties: load data success");
        } catch (IOException e) {
            MLog.e(TAG, "loadDataToProperties: ", e);
        } finally {
            CloseUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Copies into a fresh map, so callers can change the result without touching the loaded
     * properties. The result is an empty map when nothing was loaded.
     */
    public Map<String, String> getCompExtraData() {
        Map<String, String> re = new HashMap<>();

        if (properties != null) {
            Set<String> properNames = properties.stringPropertyNames();
            for (String propertyName : properNames) {
                re.put(propertyName, properties.getProperty(propertyName));
            }
        }

        MLog.i(TAG, "getCompExtraData: %s", re);
        return re;
    }

    /**
     * Merges rather than replaces. The old contents must be loaded before the FileOutputStream is
     * opened, because opening it truncates the file. Example: file holds a=1,b=2 and the map holds
     * b=3,c=4, giving a=1,b=3,c=4. Only IOException is caught, so a null key or value in the map
     * (rejected by Properties.setProperty) escapes to the caller.
     */
    private void writeDataToFileInProperties(File file, Map<String, String> compExtraData) {
        Properties pro = new Properties();
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            pro.load(fileInputStream);
            fileOutputStream = new FileOutputStream(file);

            for (Map.Entry<String, String> entry : compExtraData.entrySet()) {
                pro.setProperty(entry.getKey(), entry.getValue());
            }

            pro.store(fileOutputStream, "");

            MLog.i(TAG, "writeDataToFileInProperties: compExtraData: %s", compExtraData);
        } catch (IOException e) {
            MLog.e(TAG, "writeDataToFileInProperties: ", e);
        } finally {
            CloseUtils.closeQuietly(fileInputStream);
            CloseUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Does nothing if the source dir is empty or the map is null. createFile runs before the
     * merge, because the merge opens the file for reading first.
     */
    public void setCompExtraData(Map<String, String> compExtraData) {
        try {
            String srcDirPath = getSrcDirPath();
            if (TextUtils.isEmpty(srcDirPath)) {
                return;
            }
            if (compExtraData == null) {
                return;
            }
            File compExtraDataFile = new File(srcDirPath, COMP_EXTRA_FILE);
            FileUtils.createFile(compExtraDataFile);
            writeDataToFileInProperties(compExtraDataFile, compExtraData);
        } catch (IOException e) {
            MLog.e(TAG, "setCompExtraData: ", e);
        }
    }

    /**
     * Same chain as isAvailable(), except the APK is checked with the quick hash instead of the
     * full one.
     */
    public boolean isAvailableQuick() {
        return isAvailable(true);
    }

    public boolean isAvailable() {
        return isAvailable(false);
    }

    /**
     * Checks run in a fixed order, and the first failure returns false after sending its specific
     * report. Later helpers such as isApkSizeAvailable and isApiLevelAvailable call getConfig()
     * without a null check, so they rely on the config check above running first. The timing
     * report is sent only when every check passes.
     */
    private boolean isAvailable(boolean isQuick) {
        if (!isComponentExist()) {
            MLog.i(TAG, "isAvailable: component not exist");
            return false;
        }

        MecoComponentVerifyTimecostInfo.MecoComponentVerifyTimecostInfoBuilder verifyTimecostInfoBuilder =
                MecoComponentVerifyTimecostInfo.MecoComponentVerifyTimecostInfoBuilder.aMecoComponentVerifyTimecostInfo();

        // Started before getConfig(), so the configIo timing covers reading the config.
        Stopwatch stopwatch = Stopwatch.start();
        if (getConfig() == null) {
            MLog.w(TAG, "isAvailable: getConfig failed");
            ComponentVerifyReport.configIOFailed();
            return false;
        }
        verifyTimecostInfoBuilder.withConfigIo(stopwatch.elapsedMillis());

        if (!isMecoSDKVersionCompatible()) {
            MLog.w(TAG, "isAvailable: meco sdk version incompatible");
            ComponentVerifyReport.mecoSDKVersionIncompatible();
            return false;
        }

        // The SDK-version and poison-marker checks are not timed; their failures return before any
        // timing is recorded.
        if (!isFullMd5Available()) {
            MLog.w(TAG, "isAvailable: isFullMd5Available failed");
            ComponentVerifyReport.verifyFullMd5Failed();
            return false;
        }

        stopwatch = Stopwatch.start();
        if (!isAccepted()) {
            MLog.w(TAG, "isAvailable: isAccepted failed");
            ComponentVerifyReport.versionBelowSupport();
            return false;
        }
        verifyTimecostInfoBuilder.withSdkSupportVersion(stopwatch.elapsedMillis());

        stopwatch = Stopwatch.start();
        if (!isApiLevelAvailable()) {
            ComponentVerifyReport.apiLevelFailed();
            return false;
        }
        verifyTimecostInfoBuilder.withApiLevel(stopwatch.elapsedMillis());

        stopwatch = Stopwatch.start();
        if (!isApkSizeAvailable()) {
            ComponentVerifyReport.apkSizeFailed();
            return false;
        }
        verifyTimecostInfoBuilder.withApkSize(stopwatch.elapsedMillis());

        stopwatch = Stopwatch.start();
        if (!isJniLibAvailableQuick()) {
            ComponentVerifyReport.soMd5Failed();
            return false;
        }
        verifyTimecostInfoBuilder.withSoVerify(stopwatch.elapsedMillis());

        stopwatch = Stopwatch.start();
        // Three outcomes are possible. Quick mode checks only the quick hash, reporting
        // apkMd5Failed on failure. Full mode with a matching full hash falls through. Full mode
        // with a mismatched full hash takes the else branch and returns false without calling any
        // ComponentVerifyReport method.
        if (isQuick || isMd5Available()) {
            if (isQuick) {
                if (!isMd5AvailableQuick()) {
                    ComponentVerifyReport.apkMd5Failed();
                    return false;
                }
            }
        } else {
            return false;
        }
        if (isQuick) {
            verifyTimecostInfoBuilder.withApkQuickMd5(stopwatch.elapsedMillis());
        } else {
            verifyTimecostInfoBuilder.withApkMd5(stopwatch.elapsedMillis());
        }
        stopwatch = Stopwatch.start();
        // Runs in both modes. The decrypted signature is always compared with the config's quick
        // hash, even when the full hash was checked above.
        if (!isSignatureAvailable()) {
            ComponentVerifyReport.verifySignatureFailed();
            return false;
        }

        verifyTimecostInfoBuilder.withSignatureVerify(stopwatch.elapsedMillis());
        MecoComponentVerifyTimecostInfo mecoComponentVerifyTimecostInfo = verifyTimecostInfoBuilder.build();
        mecoComponentVerifyTimecostInfo.asyncReport();
        return true;
    }

    /**
     * Checks only for the poison marker created by markIllegal; no hashing happens here. The
     * marker is looked up on every call, so marking a component illegal makes even this same
     * instance fail.
     */
    private boolean isFullMd5Available() {
        // a poison marker file means the component was flagged as illegal
        File file = new File(getSrcDirPath(), POISON_FILE_NAME);
        return !file.exists();
    }

    /**
     * Example: SDK version 3 with a config minimum of 4 gives 3 < 4, so the check fails. Equal
     * values pass.
     */
    private boolean isMecoSDKVersionCompatible() {
        MecoComponentConfig config = getConfig();
        if (config == null) {
            return false;
        }
        if (MecoSdkInfo.getMecoSdkVersion() < config.getMinMecoSDKVersion()) {
            MLog.w(TAG, "isMecoSDKVersionCompatible: incompatible, cur mecoSDK %d, mecoCore config %d",
                    MecoSdkInfo.getMecoSdkVersion(), config.getMinMecoSDKVersion());
            return false;
        }

        return true;
    }

    /**
     * Both conditions must hold: the version is not below MecoSdkInfo.getMinCoreVersion(), and the
     * manager's version filter accepts it.
     */
    private boolean isAccepted() {
        MecoComponentConfig config = getConfig();
        boolean re = config != null &&
                VersionComparator.compare(config.getVersion(), MecoSdkInfo.getMinCoreVersion()) >= 0 &&
                MecoCoreManager.getInstance().getVersionFilter().isVersionAccepted(config.getVersion());

        if (!re) {
            MLog.i(TAG, "isAccepted: fail, comp version %s", config.getVersion());
        }

        return re;
    }

    /**
     * A match is case-insensitive, so "AB12" equals "ab12". An empty quick hash in the config
     * always fails, even if the computed value is also empty.
     */
    private boolean isMd5AvailableQuick() {
        if (isQuickMd5Available != null) {
            return isQuickMd5Available;
        }
        MecoComponentConfig config = getConfig();
        if (config == null) {
            isQuickMd5Available = false;
            return false;
        }

        String readResult = getApkMd5Quick();
        if (!TextUtils.isEmpty(config.getQuickMd5()) && config.getQuickMd5().equalsIgnoreCase(readResult)) {
            isQuickMd5Available = true;
            return true;
        }

        MLog.w(TAG, "isMd5AvailableQuick: quick md5 fail, config.quick_md5 %s, read.quick_md5 %s", config.getQuickMd5(), readResult);
        isQuickMd5Available = false;
        return false;
    }

    private boolean isMd5Available() {
        if (isMd5Available != null) {
            return isMd5Available;
        }
        MecoComponentConfig config = getConfig();
        if (config == null) {
            isMd5Available = false;
            return false;
        }

        String readResult = getApkMd5();
        if (!TextUtils.isEmpty(config.getMd5()) && config.getMd5().equalsIgnoreCase(readResult)) {
            isMd5Available = true;
            return true;
        }

        MLog.w(TAG, "isMd5Available: md5 fail, config.md5 %s, read.md5 %s", config.getMd5(), readResult);
        isMd5Available = false;
        return false;
    }

    /**
     * The cache is set to true before the loop, so a null or empty library list passes. The loop
     * stops at the first failing library, leaving later libraries unchecked. Only libraries that
     * pass report a time cost.
     */
    private boolean isJniLibAvailableQuick() {
        if (isJniLibAvailable != null) {
            return isJniLibAvailable;
        }
        MecoComponentConfig config = getConfig();
        if (config == null) {
            isJniLibAvailable = false;
            return false;
        }
        isJniLibAvailable = true;

        List<MecoComponentConfig.JniLibBean> jniLibs = config.getJniLib();
        if (jniLibs != null) {
            for (MecoComponentConfig.JniLibBean jniInfo : jniLibs) {
                MecoSoLibVerifyInfo.MecoSoLibVerifyInfoBuilder mecoSoLibVerifyInfoBuilder =
                        MecoSoLibVerifyInfo.MecoSoLibVerifyInfoBuilder.aMecoSoLibVerifyInfo();
                Stopwatch stopwatch = Stopwatch.start();
                mecoSoLibVerifyInfoBuilder.withLibName(jniInfo.getLibName());
                if (!checkJniLibMd5Quick(jniInfo)) {
                    MLog.i(TAG, "isJniLibAvailableQuick: invalid lib %s", ObjectStringifier.stringify(jniInfo));
                    mecoSoLibVerifyInfoBuilder.withResult("2");
                    isJniLibAvailable = false;
                    break;
                }
                MLog.i(TAG, "isJniLibAvailableQuick: valid lib %s", ObjectStringifier.stringify(jniInfo));
                mecoSoLibVerifyInfoBuilder.withResult("1");
                MecoSoLibVerifyTimecostInfo mecoSoLibVerifyTimecostInfo = MecoSoLibVerifyTimecostInfo.MecoSoLibVerifyTimecostInfoBuilder.aMecoSoLibVerifyTimecostInfo()
                        .withTimecost(stopwatch.elapsedMillis())
                        .build();

                mecoSoLibVerifyTimecostInfo.asyncReport();
            }
        }

        return isJniLibAvailable;
    }

    /**
     * A missing quickMd5X counts as a failure, not as a library to skip.
     */
    private boolean checkJniLibMd5Quick(MecoComponentConfig.JniLibBean jniInfo) {
        if (jniInfo == null || TextUtils.isEmpty(jniInfo.getQuickMd5X())) {
            MLog.w(TAG, "checkJniLibMd5Quick: illegal arg %s", ObjectStringifier.stringify(jniInfo));
            return false;
        }

        boolean isValid = false;
        String configMd5 = jniInfo.getQuickMd5X();
        String localCalculateMd5 = getJniLibMd5Quick(jniInfo);
        isValid = configMd5.equalsIgnoreCase(localCalculateMd5);
        if (!isValid) {
            MLog.i(TAG, "checkJniLibMd5Quick %s failed, configMd5:%s, localCalculateMd5:%s",
                    jniInfo.getLibName(), configMd5, localCalculateMd5);
        }

        return isValid;
    }

    /**
     * Requires an exact byte-count match between getApkSize() and the configured size.
     */
    private boolean isApkSizeAvailable() {
        MecoComponentConfig config = getConfig();
        if (getApkSize() != config.getSize()) {
            MLog.w(TAG, "isAvailable: size failed, apk.size %d, config.size %d", getApkSize(), config.getSize());
            return false;
        }

        return true;
    }

    /**
     * On Android S or later the range check is skipped when isUseMecoOnAndroidS allows it.
     * Otherwise min <= SDK_INT <= max must hold, inclusive at both ends. Example: min 21, max 30
     * on API 31 with the flag false fails because 30 < 31.
     */
    private boolean isApiLevelAvailable() {
        MecoComponentConfig config = getConfig();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isUseMecoOnAndroidS(config)) {
            return true;
        }

        if (config.getMinApiLevel() > Build.VERSION.SDK_INT ||
                config.getMaxApiLevel() < Build.VERSION.SDK_INT) {
            MLog.i(TAG, "isAvailable: out of api level range, min %d, max %d, current %d",
                    config.getMinApiLevel(), config.getMaxApiLevel(), Build.VERSION.SDK_INT);
            return false;
        }

        return true;
    }

    /**
     * The version gate runs before the shared flag is read, so a version below the threshold
     * returns false without touching the cache. Example on the high line: "500.6.9" compares as -1
     * against "500.7.0", so the method returns false. Any exception, including one from
     * AndroidSCompat, is logged and yields false.
     */
    private boolean isUseMecoOnAndroidS(MecoComponentConfig config) {
        try {
            String version = config.getVersion();
            if ((CoreFlavor.isHighVersionLine() && VersionComparator.compare(version, "500.7.0") == -1) ||
                    !CoreFlavor.isHighVersionLine() && VersionComparator.compare(version, "0.7.0") == -1) {
                MLog.i(TAG, "isUseMecoOnAndroidS, do not use meco on android s below meco 0.7.0/500.7.0");
                return false;
            }
            if (useMecoOnAndroidS != null) {
                return useMecoOnAndroidS.get();
            }
            useMecoOnAndroidS = new AtomicBoolean(AndroidSCompat.isUseMecoOnAndroidS());
            MLog.i(TAG, "isUseMecoOnAndroidS, useMecoOnAndroidS: %b", useMecoOnAndroidS.get());
            return useMecoOnAndroidS.get();
        } catch (Exception e) {
            MLog.e(TAG, "isUseMecoOnAndroidS: ", e);
        }
        return false;
    }

    /**
     * Cached like the hash checks. Unlike them, this comparison is case-sensitive, so the
     * decrypted text must match the config's quick hash exactly. An empty signature fails without
     * any decryption.
     */
    private boolean isSignatureAvailable() {
        if (isSignatureAvailable != null) {
            return isSignatureAvailable;
        }
        MecoComponentConfig config = getConfig();
        if (config == null) {
            MLog.w(TAG, "isSignatureAvailable: config is null");
            isSignatureAvailable = false;
            return false;
        }
        String signature = config.getSignature();
        if (TextUtils.isEmpty(signature)) {
            MLog.w(TAG, "isSignatureAvailable: config.signature is empty");
            isSignatureAvailable = false;
            return false;
        }

        // the signature decrypted with the public key must equal the quick md5
        String decryptedString = RsaSignatureVerifier.decrypt(Base64.decode(signature, Base64.DEFAULT), RSA_PUBLIC_KEY);
        if (!TextUtils.isEmpty(decryptedString) && decryptedString.equals(config.getQuickMd5())) {
            isSignatureAvailable = true;
            return true;
        }
        MLog.w(TAG, "isSignatureAvailable: signature not available, decrypted %s, quickMd5 %s", ObjectStringifier.stringify(decryptedString), ObjectStringifier.stringify(config.getQuickMd5()));
        isSignatureAvailable = false;
        return false;
    }

    /**
     * The file only needs to exist, since isFullMd5Available tests existence. A failure to create
     * it is only logged, and the component then still passes that check.
     */
    public void markIllegal() {
        try {
            File illegalFile = new File(getSrcDirPath(), POISON_FILE_NAME);
            FileUtils.createFile(illegalFile);
        } catch (IOException e) {
            MLog.e(TAG, "markIllegal: create file failure", e);
        }
    }

    /**
     * Creates the update marker, which deleteMarkUpdate removes. Errors are logged and not
     * rethrown.
     */
    public void markUpdate() {
        try {
            File illegalFile = new File(getSrcDirPath(), UPDATE_FILE_NAME);
            FileUtils.createFile(illegalFile);
        } catch (IOException e) {
            MLog.e(TAG, "markUpdate: create file failure", e);
        }
    }

    /**
     * Errors are logged, not rethrown, so callers cannot tell whether the marker is gone.
     */
    public void deleteMarkUpdate() {
        try {
            File illegalFile = new File(getSrcDirPath(), UPDATE_FILE_NAME);
            FileUtils.deleteFile(illegalFile);
        } catch (IOException e) {
            MLog.e(TAG, "deleteMarkUpdate: ", e);
        }
    }

    /**
     * Returns 0 for the same object, or when both configs are the same reference, including both
     * null. A null argument or a null config on the other side makes this component greater.
     * Otherwise the result is VersionComparator.compare on the two version strings.
     */
    @Override
    public int compareTo(MecoComponent another) {
        if (this == another) {
            return 0;
        }

        if (another == null) {
            return 1;
        }

        MecoComponentConfig config = getConfig();
        MecoComponentConfig anotherConfig = another.getConfig();

        if (config == anotherConfig) {
            return 0;
        }

        if (config == null) {
            return -1;
        }
        if (anotherConfig == null) {
            return 1;
        }

        return VersionComparator.compare(config.getVersion(), anotherConfig.getVersion());
    }
}
