/*
 * Static helpers for the remote-config module: byte I/O from assets and files with atomic
 * temp-file replacement, AES and RSA decryption and signature checks, rebuilding okhttp3 ai
 * objects around new aj content, app-version formatting and interval matching, process gates for
 * AB and experiment init, config diffing and JSON parsing, regex and equality matching, and hash
 * bucketing. Version checks run meetVersionLimit → isBetweenVersion → satisfyStart/satisfyEnd →
 * largerVersion. Shared mutable state is the cached formatted version, a per-limit compare cache
 * and one-time init flags locked on AtomicBoolean objects. shouldUpdateLongLinkProcExp and
 * shouldUpdateLongLinkProcAB can only return true after the matching shouldInit*LongLinkProcess
 * call has loaded its flag.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import b.f;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.mango.bean.ConfigBean;
import com.valdanor.pinduoduo.arch.config.mango.bean.FullValue;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.basekit.util.NumberUtils;
import com.valdanor.pinduoduo.sensitive_api.file.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ai;
import okhttp3.aj;

public class MUtils {
    private static final String TAG = "RemoteConfig.MUtils";
    public static final String LONG_LINK_PROCESS = ":titan";

    /**
     * Cipher transformations: AES_MODE serves local-config encryption and the password-based
     * decrypt, AES_MODE_FOR_PRESET only decryptPresetConfig, RSA_MODE only rsaDecrypt.
     */
    private static String AES_MODE = "AES/CBC/PKCS7Padding";
    private static String AES_MODE_FOR_PRESET = "AES/CBC/PKCS5Padding";
    private static String RSA_MODE = "RSA/ECB/PKCS1Padding";

    private static final String SECRET_KEY_SPEC = "";

    /**
     * One AES key shared by decryptPresetConfig, decryptLocalConfig and encryptLocalConfig, built
     * once at class load, so encryption and decryption always pair the same key with the IV in
     * COMMON_SPEC.
     */
    private static final Key KEY_ENCRYPT_LOCAL_CONFIG = new SecretKeySpec(Base64.decode(SECRET_KEY_SPEC, Base64.DEFAULT), "AES");
    /**
     * IV object shared by every AES call in this class, including the password-based aesDecrypt.
     */
    private static final IvParameterSpec COMMON_SPEC = new IvParameterSpec(new byte[]{});

    /**
     * Logs and swallows any exception from close(), so it can sit in finally blocks without
     * masking the exception already in flight; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            MLog.e(ignored.getMessage());
        }
    }

    /**
     * Drains the stream in 4 KB chunks until read returns -1; an empty stream gives a zero-length
     * array. It does not close inputStream, so callers close it themselves, as readFromAsset and
     * readFromFile do in finally.
     */
    public static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            int n;
            byte buffer[] = new byte[4 * 1024];
            while ((n = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            closeQuietly(byteArrayOutputStream);
        }

    }

    /**
     * Opens the asset through the application Context from Foundation; a missing asset throws
     * IOException from open, and any opened stream is closed in finally.
     */
    public static byte[] readFromAsset(String path) throws IOException {
        Context ctx = Foundation.instance().app();
        AssetManager assetManager = ctx.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(path);
            return read(is);
        } finally {
            closeQuietly(is);
        }
    }

    public static byte[] readFromFile(File file) throws IOException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            return read(is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Deletes each regular file directly under root whose name contains filePattern as a
     * substring, e.g. pattern ".temp-" matches a leftover "cfg.temp-123" from safelyWriteToFile.
     * The result is that of the last delete attempted, not of all of them; it is false when root
     * is missing, not a directory, unlistable or nothing matched.
     */
    public static boolean delTempFile(String root, String filePattern) {
        boolean result = false;
        File tempFile = new File(root);
        if (tempFile.exists() && tempFile.isDirectory()) {
            String[] tempList = tempFile.list();
            if (tempList == null) {
                return result;
            }
            Logger.info(TAG, "tempList size is: " + tempList.length);
            for (String fileName : tempList) {
                Logger.info(TAG, "file in tempList is: " + fileName);
                if (fileName.contains(filePattern)) {
                    File deleteFile = new File(root, fileName);
                    if (deleteFile.exists() && deleteFile.isFile()) {
                        result = FileUtils.delete(deleteFile, "");

                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes bytes to a sibling temp file, forces it to disk, then renames it over fileName, so
     * the target is either the old file or the complete new one. Any failure throws IOException
     * and the finally block removes the temp file.
     */
    public static void safelyWriteToFile(byte bytes[], String parentPath, String fileName) throws IOException {
        File originFile = new File(parentPath, fileName);
        // The millisecond suffix keeps names apart; if a file with that name already exists,
        // createNewFile returns false and the write aborts before touching the original.
        File tempFile = new File(parentPath, fileName + ".temp-" + System.currentTimeMillis());

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            if (!tempFile.createNewFile()) {
                throw new IOException("safelyWriteToFile: create temp file fails");
            }
            inputStream = new BufferedInputStream(new ByteArrayInputStream(bytes));
            fileOutputStream = new FileOutputStream(tempFile);
            int n;
            byte data[] = new byte[4 * 1024];
            while ((n = inputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, n);
            }
            fileOutputStream.flush();
            // flush alone can leave data in OS buffers; sync puts the content on disk before the
            // rename makes it visible under the real name.
            fileOutputStream.getFD().sync();
            MLog.i("LocalConfigFile changes from %s to %s", originFile.length(), tempFile.length());
            if (!tempFile.renameTo(originFile)) {
                throw new IOException("tempFile rename fail");
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this does nothing; it
            // only removes leftovers after a failure.
            deleteTempFile(tempFile);
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }

    }

    /**
     * Removes a leftover temp file only when it still exists as a regular file, and logs the
     * delete result.
     */
    private static void deleteTempFile(File file) {
        if (file == null) {
            return;
        }
        if (file.exists() && file.isFile()) {
            boolean ret = FileUtils.delete(file, "");
            MLog.i(TAG, "write file fail, delete temp file: " + ret);
        }
    }


    /**
     * Decrypts in RSA_MODE using a public key given as base64 of X.509-encoded bytes. Returns null
     * on null input, undecodable key text or any cipher failure; if restorePublicKey returns null,
     * cipher.init throws and that is caught here too.
     */
    public static byte[] rsaDecrypt(byte[] encryptedBytes, String publicKeyStr) {
        if (encryptedBytes == null) {
            return null;
        }
        byte b[] = decode64(publicKeyStr);
        if (b == null) {
            return null;
        }
        PublicKey pubKey = restorePublicKey(b);
        try {
            Cipher cipher = Cipher.getInstance(RSA_MODE);
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            MLog.e("RSADecrypt fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Encrypts in AES_MODE with the given key and IV; any exception is logged and turned into
     * null, so callers must check for null.
     */
    static byte[] aesEncrypt(byte[] content, Key key, IvParameterSpec ivParameterSpec) {
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            return cipher.doFinal(content);
        } catch (Exception e) {
            MLog.e("AESDecrypt fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Decrypts in the default AES_MODE.
     */
    private static byte[] aesDecrypt(byte[] encryptedBytes, Key key, IvParameterSpec ivParameterSpec) {
        return aesDecrypt(encryptedBytes, key, ivParameterSpec, AES_MODE);
    }

    /**
     * Shared decrypt core where aesMode picks the padding variant; a wrong key, IV or padding and
     * corrupted data all end as a logged null instead of an exception.
     */
    private static byte[] aesDecrypt(byte[] encryptedBytes, Key key, IvParameterSpec ivParameterSpec, String aesMode) {
        try {
            Cipher cipher = Cipher.getInstance(aesMode);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            MLog.e("AESDecrypt fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the password bytes directly as the AES key, so their length must be a valid AES key
     * size (16, 24 or 32 bytes) or init fails and null is returned.
     */
    static byte[] aesDecrypt(byte[] encryptedBytes, byte[] password) {
        if (encryptedBytes == null) {
            return null;
        }
        return aesDecrypt(encryptedBytes, new SecretKeySpec(password, "AES"), COMMON_SPEC);
    }


    /**
     * Text that fails to decode gives null from decode64, which aesDecrypt passes through as null.
     */
    static byte[] aesDecryptFrom64(String sContent, byte[] password) {
        byte b[] = decode64(sContent);
        return aesDecrypt(b, password);
    }

    /**
     * Returns null when f.b yields null for the input, otherwise the bytes from h().
     */
    public static byte[] decode64(String encryptedText) {
        f b64 = f.b(encryptedText);
        return b64 != null ? b64.h() : null;
    }

    /**
     * True only when both key and signature decode, the key restores and verify succeeds. A null
     * decode skips verification, and any exception, including one from getInstance or from
     * initVerify with a null key, yields false.
     */
    static boolean verifySign(byte[] content, String sign, String publicKeyStr) {
        try {
            Signature signature = Signature.getInstance("");
            byte[] publicKeyData = MUtils.decode64(publicKeyStr);
            byte signData[] = MUtils.decode64(sign);
            if (publicKeyData != null && signData != null) {
                signature.initVerify(restorePublicKey(publicKeyData));
                signature.update(content);
                return signature.verify(signData);
            }
        } catch (Exception e) {
            MLog.e("verifySign fail: " + e.getMessage());
        }
        return false;
    }

    /**
     * Parses X.509-encoded bytes as an RSA public key; returns null when the algorithm is
     * unavailable or the bytes are not a valid key spec, which callers then hit at cipher or
     * signature init.
     */
    private static PublicKey restorePublicKey(byte[] publicKeyData) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyData);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            MLog.e("restorePublicKey fails. msg: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a new ai from response.h(), setting aj.create with body and the contentType() of
     * response.g(); response.g() must be non-null.
     */
    static ai copy(ai response, byte[] body) {
        return response.h()
                .a(aj.create(response.g().contentType(), body))
                .a();
    }

    /**
     * Same as copy but with an empty string as content, keeping the same content type.
     */
    static ai toEmpty(ai response) {
        return response.h()
                .a(aj.create(response.g().contentType(), ""))
                .a();
    }

    /**
     * Differs from decryptLocalConfig only in using the AES_MODE_FOR_PRESET padding.
     */
    public static byte[] decryptPresetConfig(byte[] contentBytes) {
        return aesDecrypt(contentBytes, KEY_ENCRYPT_LOCAL_CONFIG, COMMON_SPEC, AES_MODE_FOR_PRESET);
    }

    public static byte[] decryptLocalConfig(byte[] contentBytes) {
        return aesDecrypt(contentBytes, KEY_ENCRYPT_LOCAL_CONFIG, COMMON_SPEC);
    }

    /**
     * Inverse of decryptLocalConfig: same key, IV and AES_MODE, so its output decrypts back with
     * it; null on failure.
     */
    public static byte[] encryptLocalConfig(byte[] contentBytes) {
        return aesEncrypt(contentBytes, KEY_ENCRYPT_LOCAL_CONFIG, COMMON_SPEC);
    }

    private static String formatVersion1 = null;

    /**
     * Joins the first three numeric segments with '-', e.g. "5.12.3" gives "5-12-3", while "5.07"
     * gives "5-7-", since a dash follows indexes 0 and 1 and parseInt drops leading zeros.
     * Segments past the third are logged and ignored, and a non-numeric segment throws
     * NumberFormatException.
     */
    public static String getFormatAppVersion() {
        if (!TextUtils.isEmpty(formatVersion1)) {
            return formatVersion1;
        }
        String versionName = Foundation.instance().appTools().versionName();
        String versionArr[] = versionName.split("\\.");
        if (versionArr.length > 3) {
            MLog.e("versionName not Valid. " + versionName);
        }
        StringBuilder formatVersion = new StringBuilder();
        int index = 0;
        for (String version : versionArr) {
            if (index > 2) {
                break;
            }
            formatVersion.append(Integer.parseInt(version));
            if (index < 2) {
                formatVersion.append("-");
            }
            index++;
        }
        return formatVersion.toString();
    }

    private static String formatVersion2 = null;

    /**
     * Zero-pads each of the first three segments to two digits and concatenates them, e.g.
     * "5.12.3" gives "051203"; a segment of 100 or more stays three digits. The result is cached
     * in formatVersion2, so later calls skip parsing.
     */
    public static String getFormat2AppVersion() {
        if (!TextUtils.isEmpty(formatVersion2)) {
            return formatVersion2;
        }
        String versionName = Foundation.instance().appTools().versionName();
        String versionArr[] = versionName.split("\\.");
        if (versionArr.length > 3) {
            MLog.e("versionName not Valid. " + versionName);
        }
        StringBuilder formatVersion = new StringBuilder();
        int index = 0;
        for (String version : versionArr) {
            if (index > 2) {
                break;
            }
            int minVersion = Integer.parseInt(version);
            if (minVersion < 10) {
                formatVersion.append("0");
            }
            formatVersion.append(minVersion);
            index++;
        }
        formatVersion2 = formatVersion.toString();
        return formatVersion2;
    }

    /**
     * rhs 是否比 lhs 版本更高；lhs 为空而 rhs 不为空时返回 true，无法比较时返回 def
     */
    public static boolean largerVersion(String lhs, String rhs, boolean def) {
        // Segments are compared numerically from left to right, missing ones counting as 0. For
        // lhs "5.2" and rhs "5.10", 5 equals 5, then 10 > 2 gives true, while "1.2" against
        // "1.2.0" ends with all segments equal and gives false. A segment NumberUtils cannot parse
        // (default -1) returns def.
        if (TextUtils.isEmpty(lhs) && !TextUtils.isEmpty(rhs)) {
            return true;
        }
        if (TextUtils.isEmpty(lhs) || TextUtils.isEmpty(rhs)) {
            return def;
        }
        if (TextUtils.equals(lhs, rhs)) {
            return false;
        }
        String lhs_arr[] = lhs.split("\\.");
        String rhs_arr[] = rhs.split("\\.");
        int size = Math.max(lhs.length(), rhs.length());
        for (int index = 0; index < size; index++) {
            int lhsV = 0, rhsV = 0;
            if (index < lhs_arr.length) {
                lhsV = NumberUtils.parseInt(lhs_arr[index], -1);
                if (lhsV == -1) {
                    return def;
                }
            }
            if (index < rhs_arr.length) {
                rhsV = NumberUtils.parseInt(rhs_arr[index], -1);
                if (rhsV == -1) {
                    return def;
                }
            }
            if (lhsV != rhsV) {
                return rhsV > lhsV;
            }
        }
        return false;
    }

    /**
     * Numeric equality with missing segments counted as 0, so "1.2" equals "1.2.0"; two nulls are
     * equal, a single null is not. Unlike largerVersion, a non-numeric segment throws
     * NumberFormatException.
     */
    public static boolean equalsVersion(String ver1, String ver2) {
        if (Objects.equals(ver1, ver2)) {
            return true;
        }
        if (ver1 == null || ver2 == null) {
            return false;
        }
        String ver1_arr[] = ver1.split("\\.");
        String ver2_arr[] = ver2.split("\\.");
        int size = Math.max(ver1.length(), ver2.length());
        for (int index = 0; index < size; index++) {
            int ver1V = 0, ver2V = 0;
            if (index < ver1_arr.length) {
                ver1V = Integer.parseInt(ver1_arr[index]);
            }
            if (index < ver2_arr.length) {
                ver2V = Integer.parseInt(ver2_arr[index]);
            }
            if (ver1V != ver2V) {
                return false;
            }
        }
        return true;
    }

    public static final String INFINITE_POSITIVE = "";
    public static final String INFINITE_NEGATIVE = "";

    /**
     * For each limits string, keeps the last appVersion checked and its result; a different
     * appVersion for the same limits recomputes and overwrites the entry.
     */
    private static Map<String, Pair<String, Boolean>> appVerCompareCache = new HashMap<>();

    /**
     * True when appVersion falls in any section, e.g. "[1.0:2.0),[3.0:4.0]" with "3.5": the first
     * section fails at its end bound, the second matches and the loop stops. Empty sections
     * between commas are skipped, and no matching section gives false.
     */
    public static boolean meetVersionLimit(String appVersion, String versionLimits) {
        // versionLimits 是用","来分割一系列的版本区间
        if (TextUtils.isEmpty(versionLimits)) {
            return true;
        }
        // The cache lookup comes before any parsing, so repeated checks with the same app version
        // skip interval work.
        Pair<String, Boolean> cachePair = appVerCompareCache.get(versionLimits);
        if (cachePair != null) {
            if (Objects.equals(appVersion, cachePair.first)) {
                return cachePair.second;
            }
        }
        if (TextUtils.equals(INFINITE_POSITIVE, versionLimits)) {
            return true;
        }
        boolean ret = false;
        String subVerArr[] = versionLimits.split(",");
        for (String verSection : subVerArr) {
            if (TextUtils.isEmpty(verSection)) {
                continue;
            }
            boolean res = isBetweenVersion(appVersion, verSection);
            if (res) {
                ret = true;
                break;
            }
        }
        appVerCompareCache.put(versionLimits, Pair.create(appVersion, ret));
        return ret;
    }

    private static final String FULL_INFINITE_AREA = "";

    /**
     * Needs exactly one ':'; the first char of the start part and the last char of the end part
     * are taken as brackets, and only '[' or ']' counts as closed, anything else as open. Both
     * bounds must hold, and an end part shorter than two chars is logged and rejected.
     */
    public static boolean isBetweenVersion(String appVersion, String verSection) {
        boolean ret = false;
        // verSection : "[10.11.0:10.12.0)"
        {
            String startEndArr[] = verSection.split(":");
            if (startEndArr.length != 2 || TextUtils.isEmpty(startEndArr[0]) || TextUtils.isEmpty(startEndArr[1])) {
                MLog.e("Error verSection: " + verSection);
                return false;
            }
            // For "[10.11.0:10.12.0)" this gives a closed start "10.11.0" and, below, an open end
            // "10.12.0".
            boolean isStartCloseArea = isCloseArea(startEndArr[0].charAt(0));
            String startAppVer = startEndArr[0].substring(1);
            int startEndLen = startEndArr[1].length();
            if (startEndLen <= 1) {
                MLog.e("Error verSection: " + verSection);
                return false;
            }
            boolean isEndCloseArea = isCloseArea(startEndArr[1].charAt(startEndLen - 1));
            String endAppVer = startEndArr[1].substring(0, startEndLen - 1);
            ret = satisfyStart(appVersion, isStartCloseArea, startAppVer) && satisfyEnd(appVersion, isEndCloseArea, endAppVer);
        }
        return ret;
    }

    private static boolean isCloseArea(char charAt) {
        return charAt == '[' || charAt == ']';
    }

    /**
     * Closed start: !largerVersion(appVer, cmpVer, true) holds when cmpVer is not higher, i.e.
     * appVer >= cmpVer. Open start needs appVer strictly higher. Incomparable versions fail in
     * both cases through the chosen def.
     */
    private static boolean satisfyStart(String appVer, boolean isCloseArea, String cmpVer) {
        if (TextUtils.equals(cmpVer, FULL_INFINITE_AREA)) {
            return true;
        }
        if (isCloseArea) {
            return !MUtils.largerVersion(appVer, cmpVer, true);
        }
        return MUtils.largerVersion(cmpVer, appVer, false);
    }

    /**
     * Closed end needs appVer not higher than cmpVer, open end needs cmpVer strictly higher, and
     * incomparable versions fail. E.g. "10.12.0" passes "10.12.0]" but not "10.12.0)".
     */
    private static boolean satisfyEnd(String appVer, boolean isCloseArea, String cmpVer) {
        if (TextUtils.equals(cmpVer, FULL_INFINITE_AREA)) {
            return true;
        }
        if (isCloseArea) {
            return !MUtils.largerVersion(cmpVer, appVer, true);
        }
        return MUtils.largerVersion(appVer, cmpVer, false);
    }

    /**
     * @return true   运行在主进程
     */
    public static boolean isMainProcess() {
        return ProcessUtils.isMainProcess();
    }

    /**
     * Result of the first shouldInitLongLinkProcess call, reused by later calls and by
     * shouldUpdateLongLinkProcExp; false until that call.
     */
    private static boolean isExpInit = false;

    /**
     * Marks that isExpInit has been loaded and also serves as the lock for that one-time load.
     */
    private static final AtomicBoolean hasInitExp = new AtomicBoolean();

    /**
     * Reads the experiment flag once per process from the KV store, defaulting to the
     * control-center setting, and registers a listener that writes the current switch back to the
     * KV on AB changes. The listener only updates the KV; isExpInit keeps the value read here for
     * the life of the process.
     */
    public static boolean shouldInitLongLinkProcess() {
        synchronized (hasInitExp) {
            if (hasInitExp.get()) {
                return isExpInit;
            }
            boolean def = ControlCenterHelper.getControlCenter().isDefaultInitTitanProcess();
            isExpInit = Initializer.getMangoKv().getBoolean("titan_process_exp_has_init", def);
            Logger.info(TAG, "shouldInitLongLinkProcess isInit: " + isExpInit);
            //更新到本地Kv-Titan开关控制
            RemoteConfig.staticRegisterABChangeListener("titan_update_exp_switch_5580", false,
                new AbChangedListener() {
                    @Override
                    public void onAbChanged() {
                        boolean expSwitch = ControlCenterHelper.getControlCenter().openTitanUpdateExpSwitch("titan_update_exp_switch_5580");
                        Initializer.getMangoKv().putBoolean("titan_process_exp_has_init", expSwitch);
                    }
                });
            // Set last, so an exception above leaves the marker false and the load is retried on
            // the next call.
            hasInitExp.set(true);
            return isExpInit;
        }
    }

    /**
     * Writes the current switch to the KV on every call, even when it returns false. With the
     * switch open, returns true only if shouldInitLongLinkProcess already loaded a true flag and
     * this is the long-link process.
     */
    public static boolean shouldUpdateLongLinkProcExp() {
        boolean updateSwitch = ControlCenterHelper.getControlCenter().openTitanUpdateExpSwitch("titan_update_exp_switch_5580");
        Initializer.getMangoKv().putBoolean("titan_process_exp_has_init", updateSwitch);
        if(!updateSwitch){
            Logger.info(TAG, "shouldUpdateExp switch not open");
            return false;
        }
        return isExpInit && isLongLinkProcess();
    }

    //-------ab------

    private static boolean isABInit = false;

    /**
     * Same one-time marker and lock as hasInitExp, for the AB flag held in isABInit.
     */
    private static final AtomicBoolean hasInitAB = new AtomicBoolean();

    /**
     * AB counterpart of shouldInitLongLinkProcess: the default comes from
     * openTitanUpdateABDefault, and the ExpKeyChangeListener stores true for any switch value
     * other than "0", including null.
     */
    public static boolean shouldInitABLongLinkProcess() {
        synchronized (hasInitAB) {
            if (hasInitAB.get()) {
                return isABInit;
            }
            boolean def = ControlCenterHelper.getControlCenter().openTitanUpdateABDefault();
            isABInit = Initializer.getMangoKv().getBoolean("titan_process_ab_has_init", def);
            Logger.info(TAG, "shouldInitLongLinkProcess isInit: " + isABInit );
            RemoteConfig.staticRegisterExpKeyChangedListener("titan_update_ab_switch", false,
                new ExpKeyChangeListener() {
                    @Override
                    public void onExpKeyChange() {
                        String abSwitch = ControlCenterHelper.getControlCenter().openTitanUpdateABSwitch("titan_update_ab_switch");
                        Initializer.getMangoKv().putBoolean("titan_process_ab_has_init", !"0".equals(abSwitch));
                    }
                });
            hasInitAB.set(true);
            return isABInit;
        }
    }

    /**
     * "0" is the only value that closes the switch; null or any other string stores true and
     * continues. Returns true only after shouldInitABLongLinkProcess has set isABInit.
     */
    public static boolean shouldUpdateLongLinkProcAB() {
        String updateABSwitch = ControlCenterHelper.getControlCenter().openTitanUpdateABSwitch("titan_update_ab_switch");
        Initializer.getMangoKv().putBoolean("titan_process_ab_has_init", !"0".equals(updateABSwitch));
        if ("0".equals(updateABSwitch)) {
            Logger.info(TAG, "shouldUpdateLongLinkProcAB switch not open");
            return false;
        }
        return isABInit && isLongLinkProcess();
    }

    /**
     * The main process always initializes; elsewhere the && short-circuit means only the long-link
     * process runs the one-time load and registers its listener.
     */
    public static boolean shouldInitAB() {
        return isMainProcess() || (isLongLinkProcess() && shouldInitABLongLinkProcess());
    }

    /**
     * Outside the main process this calls shouldUpdateLongLinkProcAB, which also writes the switch
     * to the KV as a side effect.
     */
    public static boolean abMutilProcessControlSwitch() {
        return isMainProcess() || shouldUpdateLongLinkProcAB();
    }

    /**
     * Experiment counterpart of shouldInitAB, with the same short-circuit.
     */
    public static boolean shouldInitExp() {
        return isMainProcess() || (isLongLinkProcess() && shouldInitLongLinkProcess());
    }

    /**
     * 是否运行在:titan进程
     *
     * @return true
     */
    public static boolean isLongLinkProcess() {
        return ProcessUtils.isTitanProcess();
    }

    /**
     * Compares getCurVal over the union of both key sets, so added and removed keys count as
     * changed, e.g. old {a:1,b:2} and new {b:3,c:4} give {a,b,c}. Equal strings, or null on both
     * sides, count as unchanged. Both maps must be non-null.
     */
    public static Set<String> calculateChangedConfig(Map<String, FullValue> oldConfigMap, Map<String, FullValue> newConfigMap) {
        Set<String> configMapSet = new HashSet<>(oldConfigMap.keySet());
        configMapSet.addAll(newConfigMap.keySet());
        /**
         * 对比前后的差异
         */
        Set<String> changedConfigs = new HashSet<>();
        for (String key : configMapSet) {
            FullValue oldConfig = oldConfigMap.get(key);
            String oldValue = oldConfig == null ? null : oldConfig.getCurVal();
            FullValue newConfig = newConfigMap.get(key);
            String newValue = newConfig == null ? null : newConfig.getCurVal();
            if (!Objects.equals(oldValue, newValue)) {
                changedConfigs.add(key);
                Logger.info("Mango.ConfigUpdate", "config updates. key %s, value: %s", key, newValue);
            }
        }

        return changedConfigs;
    }

    /**
     * Null bytes, a null parse result or null configs all give an immutable empty map; otherwise
     * the parsed configs map is returned as is. Bytes are decoded with the platform default
     * charset.
     */
    public static Map<String, FullValue> toMap(byte[] bytes) {
        Map<String, FullValue> map;
        if (bytes == null) {
            map = Collections.emptyMap();
        } else {
            ConfigBean config = GsonUtil.fromJson(new String(bytes), ConfigBean.class);
            map = config != null && config.configs != null ? config.configs : Collections.<String, FullValue>emptyMap();
        }
        return map;
    }

    /**
     * Parsed entries must have non-null keys and values, since ConcurrentHashMap rejects nulls
     * with NullPointerException.
     */
    public static ConcurrentHashMap<String, FullValue> toConcurrentMap(byte[] bytes) {
        return new ConcurrentHashMap<>(toMap(bytes));
    }

    /**
     * Compares looper identity; on a thread without a looper, myLooper is null and the result is
     * false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Two nulls match, a null regex never matches a non-null string, and a null string is tested
     * as "". matches requires the whole string to match, a bad regex throws
     * PatternSyntaxException, and the pattern is compiled anew on every call.
     */
    public static boolean isRegexMatch(String comparedString, String regex) {
        if (regex == null && comparedString == null) {
            return true;
        } else if (regex == null) {
            return false;
        }
        if (comparedString == null) {
            comparedString = "";
        }
        Logger.debug(TAG, "isRegexMatch comparedString: " + comparedString + "  regex: " + regex);
        return comparedString.matches(regex);
    }

    /**
     * Same null rules as the two-argument form, but compiled patterns are reused from patternMap
     * through getPattern.
     */
    public static boolean isRegexMatch(String comparedString, String regex, Map<String, Pattern> patternMap) {
        if (regex == null && comparedString == null) {
            return true;
        } else if (regex == null) {
            return false;
        }
        if (comparedString == null) {
            comparedString = "";
        }
        Pattern pattern = getPattern(regex, patternMap);
        return pattern != null && pattern.matcher(comparedString).matches();
    }

    /**
     * Compiles regex on first use and stores it in patternMap, which must be non-null and is
     * mutated; later calls with the same regex return the stored Pattern. A syntax error throws
     * before anything is stored.
     */
    public static Pattern getPattern(String regex, Map<String, Pattern> patternMap) {
        if (regex == null) {
            return null;
        }
        if (patternMap.containsKey(regex)) {
            Logger.debug(TAG, "getPattern patternMap contain regex");
            return patternMap.get(regex);
        }
        Pattern pattern = Pattern.compile(regex);
        patternMap.put(regex, pattern);
        return pattern;
    }

    /**
     * A null expectString acts as a wildcard; a null comparedString is treated as "", so it
     * matches an expected "".
     */
    public static boolean isMatch(String comparedString, String expectString) {
        if (expectString == null) {
            return true;
        }
        if (comparedString == null) {
            comparedString = "";
        }
        return comparedString.equals(expectString);
    }

    /**
     * Linear scan; a null or empty array gives false.
     */
    public static boolean isContainTargetNumber(int[] targetNumberList, int param) {
        boolean isContains = true;
        if (targetNumberList == null || targetNumberList.length == 0) {
            isContains = false;
        } else {
            isContains = false;
            for (int targetId : targetNumberList) {
                if (param == targetId) {
                    isContains = true;
                    break;
                }
            }
        }
        return isContains;
    }

    /**
     * Matches processName exactly against getRunningAppProcesses; an empty name, a null manager or
     * list, no match, or any Throwable all give false.
     */
    public static boolean isProcessRunning(String processName) {
        if (TextUtils.isEmpty(processName)) {
            Logger.warn(TAG, "isProcessRunning processName is empty");
            return false;
        }
        try {
            final ActivityManager manager = (ActivityManager) Foundation.instance().app().getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningProcessInfoList = manager.getRunningAppProcesses();
                if (runningProcessInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo process : runningProcessInfoList) {
                        if (process != null && processName.equals(process.processName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable tr) {
            Logger.info(TAG, "isProcessRunning exception", tr);
        }
        return false;
    }

    /**
     * Maps key plus device id to a bucket from 0 to 99 using the hashCode of the uppercased MD5.
     * Java % keeps the sign, so a remainder of -37 is shifted to 63. With gray 0.3, the device is
     * in only when bucket < 30.
     */
    private static boolean isInGray(float gray, String key) {
        int bucket = Util.md5(key + Foundation.instance().appTools().deviceId()).toUpperCase().hashCode() % 100;
        if (bucket < 0) {
            bucket += 100;
        }
        Logger.info("RemoteConfig.Mutil", "isInGray bucket: " + bucket + " gray: " + gray);
        return bucket < gray * 100;
    }

    /**
     * Returns 0 when bucketing flow control is off or gid is empty, -1 for a non-positive
     * bucketCount, and otherwise a bucket in [0, bucketCount) from the uppercased MD5 of key+gid.
     * E.g. a remainder of -3 with bucketCount 10 becomes 7; the same gid and key always land in
     * the same bucket.
     */
    public static int getBucket(String gid, String key, int bucketCount) {
        if (!RemoteConfig.instance().isFlowControl("ab_config_get_bucket_5910", true)) {
            return 0;
        }
        if (bucketCount <= 0) {
            Logger.info("RemoteConfig.MUtils", "invalid bucketCount: " + bucketCount);
            return -1;
        }
        if (TextUtils.isEmpty(gid)) {
            Logger.info("RemoteConfig.MUtils", "id is empty");
            return 0;
        }
        if (!TextUtils.isEmpty(key)) {
            gid = key + gid;
        }
        int bucket = Util.md5(gid).toUpperCase().hashCode() % bucketCount;
        if (bucket < 0) {
            bucket += bucketCount;
        }
        Logger.info("RemoteConfig.MUtils", "bucketCount is: " + bucketCount + ", bucket is: " + bucket);
        return bucket;
    }

    /**
     * Sums String.length, i.e. UTF-16 char counts rather than bytes, skipping null and empty
     * entries; a null or empty list gives 0.
     */
    public static long calculateStringSize(List<String> stringList) {
        long totalSize = 0;
        if (stringList != null && !stringList.isEmpty()) {
            for (final String temp : stringList) {
                if (TextUtils.isEmpty(temp)) {
                    continue;
                }
                totalSize += temp.length();
            }
        }
        return totalSize;
    }

    /**
     * Returns true when the migration flow control is off or in the main process; otherwise true
     * only in the long-link process while no process named after the package, the default main
     * process name on Android, is running.
     */
    public static boolean shouldUpdate() {
        if (!RemoteConfig.instance().isFlowControl("ab_migrate_old_module_data", false)) {
            return true;
        }

        if (isMainProcess()) {
            return true;
        }

        return !isProcessRunning(Foundation.instance().app().getPackageName()) && isLongLinkProcess();
    }

    /**
     * 28 is the prefix length, so the builder never grows, e.g. version "6.2.0" gives
     * "KEY_AB_UPGRADED_FOR_APP_VER_6.2.0".
     */
    public static String getAppUpgradeFlag() {
        String appVersion = Foundation.instance().appTools().versionName();
        return new StringBuilder(28 + appVersion.length())
                .append("KEY_AB_UPGRADED_FOR_APP_VER_")
                .append(appVersion)
                .toString();
    }

    public static void initSwitch(){
        GrayUtils.setDelayGray();
    }
}
