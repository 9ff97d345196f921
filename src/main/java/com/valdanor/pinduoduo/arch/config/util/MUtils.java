/*
 * Static helpers for the remote-config code: whole-stream and asset reads, atomic file writes, RSA
 * signature checks and RSA/AES decryption, dotted-version comparison and range matching, config
 * diffing with chunked logging, regex matching, process checks and hash-based bucketing. Every AES
 * helper that takes no IV of its own uses getCommonSpec, which lazily builds an IvParameterSpec
 * from the IV supplied by the RemoteConfig provider and keeps it in static fields shared across
 * the process. The cipher helpers log failures and return null rather than throwing. Range checks
 * flow from matchesVersionRange to matchesVersionSection, then to checkLowerBound and
 * checkUpperBound, and end in isVersionLess. pairCache is the only static cache held in a
 * concurrent map.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.ConfigBean;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

public class MUtils {
    private static final String LOG_TAG = "PinRC.MUtils";
    public static final String TITAN_PROCESS_SUFFIX = ":titan";
    /**
     * Transformation names passed to Cipher.getInstance; the two AES ones differ only in padding,
     * with PKCS5 used by aesDecryptPkcs5 and PKCS7 by aesEncrypt and aesDecrypt.
     */
    private static String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static String AES_CBC_PKCS5_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static String AES_CBC_PKCS7_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    /**
     * Character budget per log line in printUpdatedKeys: 14 * 1024 = 14336.
     */
    private static final int MAX_LOG_CHUNK_SIZE = 14 * 1024;
    /**
     * IV bytes and the spec built from them, filled lazily by loadIv and getCommonSpec and then
     * reused by every AES call that relies on the common spec.
     */
    private static byte[] cachedIv;
    private static IvParameterSpec cachedCommonSpec;
    private static String cachedAppVersion;
    private static String cachedFormat2AppVersion;

    /**
     * Returns the cached IV and asks the RC provider (argument 3) only while nothing non-empty is
     * cached. A null or empty answer is stored but requested again on the next call.
     */
    private static byte[] loadIv() {
        if (cachedIv == null || cachedIv.length == 0) {
            //从RC获取iv
            byte[] iv = RemoteConfig.getRcProvider().getIv(3);
            cachedIv = iv;
            Logger2.info(LOG_TAG, "get iv size is %s", iv == null ? 0 : iv.length);
        }

        return cachedIv;
    }

    /**
     * Builds the IvParameterSpec once and keeps it. If loadIv yields null, the IvParameterSpec
     * constructor throws. The error is then logged and reported, null is returned, and the field
     * stays null, so the next call tries again.
     */
    public static IvParameterSpec getCommonSpec(){
        try {
            if (cachedCommonSpec == null) {
                cachedCommonSpec = new IvParameterSpec(loadIv());
            }
        } catch (Throwable e) {
            Logger2.error(LOG_TAG, "generate iv exception ", e);
            MReporter.report(ErrorCode.GenerateIvException.code, SafeCollections.getStackTraceString(e));
        }

        return cachedCommonSpec;
    }

    /**
     * Logs and swallows any exception from close, so cleanup in finally blocks cannot replace the
     * result or exception of the main work.
     */
    public static void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (Exception e) {
                Logger2.error(LOG_TAG, SafeCollections.getStackTraceString(e));
            }
        }
    }

    /**
     * Copies the stream into memory in 4 KB reads until read returns -1. Only its own buffer is
     * closed, so the caller keeps ownership of inputStream and must close it, as readAssetBytes
     * and readFileBytes do.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            int number;
            byte[] bytes = new byte[4096];
            while ((number = inputStream.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, number);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * An asset that cannot be opened surfaces as IOException. The stream is closed whether or not
     * reading succeeds.
     */
    public static byte[] readAssetBytes(String assetPath) throws IOException {
        AssetManager assets = Foundation.instance().app().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assets.open(assetPath);
            return readAllBytes(inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static byte[] readFileBytes(File fileName) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(fileName));
            return readAllBytes(inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Passes each regular file in dir whose name contains pattern as a substring to
     * StorageUtils.checkDir with "BS". It returns the result of the last such call, so true from
     * one file followed by false from another yields false. A missing or unlistable dir, or no
     * match, gives false.
     */
    public static boolean deleteMatchingFiles(String dir, String pattern) {
        File fileDir = new File(dir);
        if (!SafeCollections.fileExists(fileDir) || !fileDir.isDirectory()) {
            return false;
        }
        String list[] = fileDir.list();
        if (list == null) {
            return false;
        }
        boolean result = false;
        Logger2.info(LOG_TAG, "tempList size is: " + list.length);
        for (String fileName : list) {
            Logger2.info(LOG_TAG, "file in tempList is: " + fileName);
            if (fileName.contains(pattern)) {
                File file = new File(dir, fileName);
                if (!SafeCollections.fileExists(file) || !file.isFile()) {
                    continue;
                }
                result = StorageUtils.checkDir(file, "BS");
            }
        }
        return result;
    }

    /**
     * Writes content to a fresh temp file named fileName.temp-<millis>, flushes and fsyncs it,
     * then renames it over destFile, so the destination is replaced in one step. Missing
     * directories are created first. If createNewFile reports the name as taken, or the rename
     * fails, an IOException is thrown.
     */
    public static void writeFileSafely(byte[] content, String filePath, String fileName) throws IOException {
        File dir = new File(filePath);
        if (!SafeCollections.fileExists(dir)) {
            Logger2.info(LOG_TAG, "safelyWriteToFile: %s not exist, create dir result: %s", filePath, dir.mkdirs());
        }

        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        File destFile = new File(filePath, fileName);
        File tempFile = new File(filePath,  fileName + ".temp-" + System.currentTimeMillis());

        try {
            boolean newFile = tempFile.createNewFile();
            if (!newFile) {
                throw new IOException("safelyWriteToFile: create temp file fails");
            }

            inputStream = new BufferedInputStream(new ByteArrayInputStream(content));
            outputStream = new FileOutputStream(tempFile);

            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            // Forces the bytes to disk before the rename makes them visible under the final name.
            outputStream.getFD().sync();

            // File.length reports 0 when the destination does not exist yet.
            Logger2.info(LOG_TAG, "safelyWriteToFile: file length changes from %s to %s",
                    destFile.length(), tempFile.length());

            boolean rename = tempFile.renameTo(destFile);
            if (!rename) {
                throw new IOException("tempFile rename fail");
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes what
            // a failed write left behind.
            deleteTempFile(tempFile);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Removes a leftover temp file through StorageUtils.checkDir and logs the outcome; null or
     * non-file paths are ignored.
     */
    private static void deleteTempFile(File tempFile) {
        if (tempFile == null) {
            return;
        }
        if (SafeCollections.fileExists(tempFile) && tempFile.isFile()) {
            boolean del = StorageUtils.checkDir(tempFile,"BS");
            Logger2.info(LOG_TAG,"write file fail, delete temp file: " +  del);
        }
    }

    /** Decrypt data with RSA public key. */
    public static byte[] rsaDecrypt(byte[] data, String key) {
        // The key is Base64 text of an X.509-encoded public key. Null data, undecodable key text
        // or any cipher exception returns null.
        if (data == null) {
            return null;
        }

        byte[] decodeKey = decodeBase64(key);
        if (decodeKey == null) {
            return null;
        }

        Key publicKey = restorePublicKey(decodeKey);
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "RSADecrypt fail. " + SafeCollections.getStackTraceString(e));
            return null;
        }
    }

    /** AES CBC PKCS#7 Padding encryption. */
    private static byte[] aesEncrypt(byte[] data, Key key, IvParameterSpec ivSpec) {
        // Any failure is logged, reported as EncryptDataNUll, and turned into a null result.
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS7_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "AESEncrypt fail. " + SafeCollections.getStackTraceString(e));
            MReporter.report(ErrorCode.EncryptDataNUll.code, SafeCollections.getStackTraceString(e));
            return null;
        }
    }

    /** AES CBC PKCS#7 Padding decryption. */
    public static byte[] aesDecrypt(byte[] data, Key key, IvParameterSpec ivSpec) {
        return aesDecryptWithTransformation(data, key, ivSpec, AES_CBC_PKCS7_TRANSFORMATION);
    }

    private static byte[] aesDecryptWithTransformation(byte[] data, Key key,
                                                       IvParameterSpec ivSpec, String transformation) {
        // Shared body of the AES decrypt helpers, with padding chosen by transformation. A wrong
        // key length, wrong IV or bad padding is logged, reported as DecryptFailure and returned
        // as null.
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "AESDecrypt fail. " + SafeCollections.getStackTraceString(e));
            MReporter.report(ErrorCode.DecryptFailure.code, SafeCollections.getStackTraceString(e));
            return null;
        }
    }

    static byte[] aesDecryptWithRawKey(byte[] data, byte[] rawKey) {
        // Wraps rawKey as an AES key and decrypts with the shared IV. Null data returns null
        // without touching the IV.
        if (data != null) {
            return aesDecrypt(data, new SecretKeySpec(rawKey, "AES"), getCommonSpec());
        } else {
            return null;
        }
    }

    /** Decode Base64 data into byte array. */
    public static byte[] decodeBase64(String key) {
        // okio returns null for text that is not valid Base64, which the callers here treat as
        // failure.
        ByteString decoded = ByteString.decodeBase64(key);
        if (decoded != null) {
            return decoded.toByteArray();
        }
        return null;
    }

    /** Verify signature using public key. */
    static boolean verifySignature(byte[] content, String sign, String publicKey) {
        // Checks a SHA256withRSA signature where both sign and publicKey are Base64 text.
        // Undecodable input gives false, and so does any exception, logged first.
        try {
            Signature signature = Signature.getInstance("SHA256WithRSA");
            byte[] decodeKey = MUtils.decodeBase64(publicKey);
            byte[] signBytes = MUtils.decodeBase64(sign);
            if (decodeKey == null || signBytes == null) {
                return false;
            }
            signature.initVerify(restorePublicKey(decodeKey));
            signature.update(content);
            return signature.verify(signBytes);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "verifySign fail: " + SafeCollections.getStackTraceString(e));
        }
        return false;
    }

    /** Obtain RSA public key. */
    private static PublicKey restorePublicKey(byte[] keyBytes) {
        // Parses X.509 SubjectPublicKeyInfo bytes into an RSA PublicKey. A malformed spec or
        // missing algorithm is logged and gives null.
        X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(encodedKeySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            Logger2.error(LOG_TAG, "restorePublicKey fails. msg: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a copy of the response whose body is replaced by data with the original content
     * type. The response must carry a body, since body() is dereferenced.
     */
    static Response withRequestBody(Response request, byte[] data) {
        return request.newBuilder()
                .body(ResponseBody.create(request.body().contentType(), data))
                .build();
    }

    /**
     * Like aesDecrypt but with PKCS5 padding, always using the shared IV.
     */
    public static byte[] aesDecryptPkcs5(byte[] data, Key key) {
        return aesDecryptWithTransformation(data, key, getCommonSpec(),
                AES_CBC_PKCS5_TRANSFORMATION);
    }

    /**
     * Binds the IV from getCommonSpec, so encrypt and decrypt on the same key round-trip.
     */
    public static byte[] aesDecryptWithCommonSpec(byte[] data, Key key) {
        return aesDecrypt(data, key, MUtils.getCommonSpec());
    }

    public static byte[] aesEncryptWithCommonSpec(byte[] data, Key key) {
        return aesEncrypt(data, key, MUtils.getCommonSpec());
    }

    /**
     * Joins the first three numeric components of the version name with "-", e.g. "6.12.3" gives
     * "6-12-3". More than three components is logged as invalid, and the extra parts are ignored.
     * Each part goes through SafeFormatUtils.safeParseInt.
     */
    public static String getFormatAppVersion() {
        if (!TextUtils.isEmpty(MUtils.cachedAppVersion)) {
            return MUtils.cachedAppVersion;
        }

        final String versionName = Foundation.instance().appTools().versionName();
        String[] vc = SafeCollections.split(versionName, "\\.");
        if (vc.length > 3) {
            Logger2.error(LOG_TAG, "versionName not Valid. " + versionName);
        }

        int count = 0;
        StringBuilder nameWithDots = new StringBuilder();
        for (String version : vc) {
            if (count <= 2) {
                int v = SafeFormatUtils.safeParseInt(version);
                nameWithDots.append(v);
                if (count < 2) {
                    nameWithDots.append("-");
                }
                count++;
            }
        }
        return nameWithDots.toString();
    }

    /**
     * Zero-pads each of the first three components to two digits and concatenates them, e.g.
     * "6.2.15" gives "06" + "02" + "15" = "060215". Components of 100 or more keep all their
     * digits. The result is stored in a static field, so later calls skip parsing.
     */
    public static String getFormat2AppVersion() {
        //缓存app version
        if (!TextUtils.isEmpty(MUtils.cachedFormat2AppVersion)) {
            return MUtils.cachedFormat2AppVersion;
        }

        final String versionName = AppBuildConfig.getVersionName();
        String[] vc = SafeCollections.split(versionName, "\\.");
        if (vc.length > 3) {
            Logger2.error(LOG_TAG, "versionName not Valid. " + versionName);
        }

        int count = 0;
        StringBuilder nameWithDots = new StringBuilder();
        for (String version : vc) {
            if (count <= 2) {
                int v = SafeFormatUtils.safeParseInt(version);
                if(v < 10) {
                    nameWithDots.append("0");
                }
                nameWithDots.append(v);
                count++;
            }
        }
        String v = nameWithDots.toString();
        MUtils.cachedFormat2AppVersion = v;

        return v;
    }

    /**
     * True when appVersion is strictly below targetVersion, comparing dot-separated numbers left
     * to right. An empty appVersion against a non-empty target counts as lower. Otherwise an empty
     * side, or a component that parses to the -1 fallback, returns defaultWhenError. Missing
     * components count as 0, so "1.0" against "1" is not less, while "1.2" against "1.10" compares
     * 2 with 10 and returns true.
     */
    public static boolean isVersionLess(String appVersion, String targetVersion, boolean defaultWhenError) {
        if (TextUtils.isEmpty(appVersion) && !TextUtils.isEmpty(targetVersion)) {
            return true;
        }
        if (TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(targetVersion)) {
            return defaultWhenError;
        }
        if (TextUtils.equals(appVersion, targetVersion)) {
            return false;
        }
        String[] versions = SafeCollections.split(appVersion, "\\.");
        String[] configVersions = SafeCollections.split(targetVersion, "\\.");

        // The longer string length is at least either component count, and indexes past both
        // arrays compare 0 with 0, so the extra rounds never decide the result.
        int length = Math.max(SafeCollections.stringLength(appVersion), SafeCollections.stringLength(targetVersion));
        for (int i = 0; i < length; i++) {
            int version = 0;
            if (i < versions.length) {
                version = NumberParser.parseInt(versions[i], -1);
                if (version == -1) {
                    return defaultWhenError;
                }
            }

            int compareVersion = 0;
            if (i < configVersions.length) {
                compareVersion = NumberParser.parseInt(configVersions[i], -1);
                if (compareVersion == -1) {
                    return defaultWhenError;
                }
            }

            if (version != compareVersion) {
                // Same as version < compareVersion.
                return !(compareVersion <= version);
            }
        }

        return false;
    }

    /**
     * Compares component by component with missing parts as 0, so "1.0" equals "1" and "2.0.0"
     * equals "2". Identical strings, including two nulls, are equal; exactly one null is not.
     */
    public static boolean isVersionEqual(String versionA, String versionB) {
        if (Objects.equals(versionA, versionB)) {
            return true;
        }

        if (versionA == null || versionB == null) {
            return false;
        }

        String[] vsAs = SafeCollections.split(versionA, "\\.");
        String[] vsBs = SafeCollections.split(versionB, "\\.");

        int length = Math.max(SafeCollections.stringLength(versionA), SafeCollections.stringLength(versionB));
        for (int i = 0; i < length; i++) {
            int vA = 0;
            if (i < vsAs.length) {
                vA = SafeFormatUtils.safeParseInt(vsAs[i]);
            }

            int vB = 0;
            if (i < vsBs.length) {
                vB = SafeFormatUtils.safeParseInt(vsBs[i]);
            }

            if (vA != vB) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keyed by range string, holding the last version checked against that range and its result.
     * Only one version per range is remembered, so alternating versions recompute each time.
     */
    private static Map<String, Pair<String, Boolean>> pairCache = new ConcurrentHashMap<>();
    /**
     * Range string meaning unbounded on both sides, answered without parsing.
     */
    private final static String FULL_RANGE_SECTION = "(-∞:+∞)";

    /**
     * True for an empty range, otherwise true when the version lies in any comma-separated
     * section. For example, "[1.0:2.0),[3.0:+∞]" matches "1.5" and "3.1" but not "2.0". A cached
     * answer is used only for the same version as the stored one.
     */
    public static boolean matchesVersionRange(String version, String verScope) {
        if (TextUtils.isEmpty(verScope)) {
            return true;
        } else {
            Pair<String, Boolean> versionCache = (Pair)SafeCollections.mapGet(pairCache, verScope);
            if (versionCache != null && Objects.equals(version, versionCache.first)) {
                return NullUnboxGuard.unboxBoolean(versionCache.second);
            } else if (TextUtils.equals(FULL_RANGE_SECTION, verScope)) {
                return true;
            } else {
                boolean inRange = false;
                String[] scopes = SafeCollections.split(verScope, ",");
                int scopeCount = scopes.length;

                for(int i = 0; i < scopeCount; ++i) {
                    String scope = scopes[i];
                    // Empty sections from stray commas are skipped, and the first matching section
                    // ends the search.
                    if (!TextUtils.isEmpty(scope) && matchesVersionSection(version, scope)) {
                        inRange = true;
                        break;
                    }
                }

                // Replaces any entry for this range, so the cache holds only the most recent
                // version.
                SafeCollections.mapPut(pairCache, verScope, Pair.create(version, inRange));
                return inRange;
            }
        }
    }

    public static final String NEGATIVE_INFINITY = "-∞", POSITIVE_INFINITY = "+∞";

    /**
     * Parses one section "<b>lower:upper<b>". The first char of the lower part and the last char
     * of the upper part are bounds markers: '[' or ']' means inclusive, anything else, such as '('
     * or ')', exclusive. E.g. "[1.2:2.0)" gives inclusive 1.2 and exclusive 2.0. A section that
     * does not split into two non-empty parts, or whose upper part is one char, is logged and does
     * not match.
     */
    public static boolean matchesVersionSection(String version, String verSection) {
        String[] array = SafeCollections.split(verSection, ":");

        if (array.length != 2 || TextUtils.isEmpty(array[0]) || TextUtils.isEmpty(array[1])) {
            Logger2.error(LOG_TAG, "Error verSection: " + verSection);
            return false;
        }

        // Either bracket character counts as inclusive on either side.
        boolean lowerBoundIncluded = isBracketChar(array[0].charAt(0));
        String leftBoundVersion = SafeIndexUtils.safeSubstring(array[0], 1);
        int s1Length = SafeCollections.stringLength(array[1]);

        if (s1Length <= 1) {
            Logger2.error(LOG_TAG, "Error verSection: " + verSection);
            return false;
        }

        boolean upperBoundIncluded = isBracketChar(array[1].charAt(s1Length - 1));
        String rightBoundVersion = SafeIndexUtils.safeSubstringRange(array[1], 0, s1Length - 1);

        return checkLowerBound(version, lowerBoundIncluded, leftBoundVersion)
                && checkUpperBound(version, upperBoundIncluded, rightBoundVersion);
    }

    private static boolean isBracketChar(char c) {
        return (c == '[' || c == ']');
    }

    /**
     * A "-∞" bound accepts everything. For an inclusive bound the version must not be below it; a
     * comparison error defaults isVersionLess to true and so rejects. For an exclusive bound the
     * bound must be strictly below the version, and errors return false.
     */
    private static boolean checkLowerBound(String version, boolean leftBoundIncluded, String leftBoundVersion) {
        if (TextUtils.equals(leftBoundVersion, NEGATIVE_INFINITY)) {
            return true;
        }

        if (leftBoundIncluded) {
            return !isVersionLess(version, leftBoundVersion, true);
        } else {
            return isVersionLess(leftBoundVersion, version, false);
        }
    }

    /**
     * Mirror of checkLowerBound: "+∞" accepts everything. Inclusive requires the bound not below
     * the version, with errors rejecting; exclusive requires the version strictly below the bound.
     */
    private static boolean checkUpperBound(String version, boolean rightBoundIncluded, String rightBoundVersion) {
        if (TextUtils.equals(rightBoundVersion, POSITIVE_INFINITY)) {
            return true;
        }
        if (rightBoundIncluded) {
            return !isVersionLess(rightBoundVersion, version, true);
        } else {
            return isVersionLess(version, rightBoundVersion, false);
        }
    }

    public static boolean isMainProcess() {
        return ProcessUtils.isMainProcess();
    }

    public static boolean isTitanProcess() {
        return ProcessUtils.isTitanProcess();
    }

    /**
     * Collects, over the union of keys, every key whose value differs between the maps, mapped to
     * the new current value; both maps must be non-null. A key dropped from newConfig is handed to
     * mapPut with a null value. E.g. old {a:1, b:2} and new {a:1, c:3} give {b:null, c:3}.
     */
    public static Map<String, String> calculateChangedConfigs(Map<String, String> oldConfig, Map<String, FullValue> newConfig) {
        Set<String> allKeys = new HashSet<>(oldConfig.keySet());
        allKeys.addAll(newConfig.keySet());

        Map<String, String> changeMap = new HashMap<>();

        for (String key : allKeys) {
            String oldValue = SafeCollections.mapGet(oldConfig, key);
            FullValue fullValue = SafeCollections.mapGet(newConfig, key);
            String newValue = fullValue == null ? null : fullValue.getCurVal();

            if (!Objects.equals(oldValue, newValue)) {
                SafeCollections.mapPut(changeMap, key, newValue);
            }
        }

        Logger2.info(LOG_TAG, "calculateChangedConfigV2 changedKeyMap size: %s",
                SafeCollections.mapSize(changeMap));
        return changeMap;
    }

    /**
     * On the BS pool it packs "key:value" pairs into chunks, with values only for tag
     * PinRC.ABWorker. Chunk i is then posted to the shared BS handler after 100 ms × i, so three
     * chunks print at 0, 100 and 200 ms. The first post also logs the chunk count and version, and
     * the last logs completion.
     */
    public static void printUpdatedKeys(final String tag, final Map<String, String> map,
                                        final String version) {
        if (map == null) {
            return;
        }

        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#printUpdatedKey", new Runnable() {
            @Override
            public void run() {
                int size;
                StringBuilder toPrintStr = new StringBuilder();
                List<StringBuilder> list = new ArrayList<>();
                for (Map.Entry<String, String> key : map.entrySet()) {
                    // Null entries, keys or values are left out of the log.
                    if (key == null || key.getKey() == null || key.getValue() == null) {
                        continue;
                    }

                    // A new chunk starts before an entry would take the current one to
                    // MAX_LOG_CHUNK_SIZE characters. An entry longer than the limit still goes
                    // whole into one chunk.
                    if (toPrintStr.length() + SafeCollections.stringLength(key.getKey()) + SafeCollections.stringLength(key.getValue()) >= MAX_LOG_CHUNK_SIZE) {
                        list.add(toPrintStr);
                        toPrintStr = new StringBuilder();
                    }
                    if (toPrintStr.length() > 0) {
                        toPrintStr.append(", ");
                    }
                    if (SafeCollections.stringEquals("PinRC.ABWorker", tag)) {
                        toPrintStr.append(key.getValue());
                    } else {
                        toPrintStr.append(key.getKey());
                        toPrintStr.append(":");
                        toPrintStr.append(key.getValue());
                    }
                }

                //append 尾部
                if (toPrintStr.length() > 0) {
                    list.add(toPrintStr);
                }

                size = SafeCollections.listSize(list);
                for (int i = 0; i < size; i++) {
                    final int index = i;
                    final int finalSize = size;
                    HandlerBuilder.shareHandler(ThreadBiz.BS)
                            .postDelayed("RemoteConfig#delayPrintUpdatedKey", new Runnable() {
                        @Override
                        public void run() {
                            if (index == 0) {
                                Logger2.info(tag, "toPrintStr size is %s, version is %s", finalSize, version);
                            }

                            Logger2.info(tag, "update key-value: %s", String.valueOf((Object) SafeCollections.listGet(list, index)));

                            if (index == finalSize - 1) {
                                Logger2.info(tag, "finish update, version is %s", version);
                            }
                        }
                    }, 100L * i);
                }
            }
        });
    }

    /**
     * Decodes data with the platform default charset and parses it as a ConfigBean. Null input, a
     * null result from GsonUtil, or a bean without configs all give an immutable empty map;
     * otherwise the bean's own map is returned.
     */
    public static Map<String, FullValue> parseConfigs(byte[] data) {
        if (data == null) {
            return Collections.emptyMap();
        }
        String jsonData = new String(data);
        ConfigBean configBean = GsonUtil.fromJson(jsonData, ConfigBean.class);
        return configBean == null || configBean.configs == null ? Collections.<String, FullValue>emptyMap() : configBean.configs;
    }

    /**
     * Copies the parsed entries into a new ConcurrentHashMap, so even an empty result is a mutable
     * map.
     */
    public static ConcurrentHashMap<String, FullValue> parseConfigsConcurrent(byte[] data) {
        return new ConcurrentHashMap<>(parseConfigs(data));
    }

    /**
     * On a thread without a Looper, myLooper() is null, so it reads as not main.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Whole-string match through String.matches, compiling the regex on every call. Two nulls
     * match, a null regex otherwise fails, and a null input is matched as "". Invalid syntax
     * throws PatternSyntaxException.
     */
    public static boolean isRegexMatch(String comparedString, String regex) {
        if (comparedString == null && regex == null) {
            return true;
        }

        if (regex == null) {
            return false;
        }

        if (comparedString == null) {
            comparedString = "";
        }

        Logger2.debug(MUtils.LOG_TAG, "isRegexMatch comparedString: " + comparedString +
                "  regex: " + regex);

        return comparedString.matches(regex);
    }

    /**
     * Same null rules as isRegexMatch, but compiled patterns are reused from the caller-owned
     * patternMap.
     */
    public static boolean matchesCachedRegex(String s, String regex,
                                             Map<String, Pattern> patternMap) {
        if (s == null && regex == null) {
            return true;
        }

        if (regex == null) {
            return false;
        }

        if (s == null) {
            s = "";
        }

        Pattern pattern = getPattern(regex, patternMap);
        if (pattern == null) {
            return false;
        }

        return pattern.matcher(s).matches();
    }

    /**
     * Compiles each regex text once per map and stores it, so later calls with the same text get
     * the stored Pattern. Invalid syntax throws from Pattern.compile before anything is stored.
     */
    public static Pattern getPattern(String regex, Map<String, Pattern> patternMap) {
        if (regex == null) {
            return null;
        }

        if (patternMap.containsKey(regex)) {
            Logger2.debug(MUtils.LOG_TAG, "getPattern patternMap contain regex");
            return SafeCollections.mapGet(patternMap, regex);
        }

        Pattern pattern = Pattern.compile(regex);
        SafeCollections.mapPut(patternMap, regex, pattern);

        return pattern;
    }

    /**
     * Tests exact equality, not substring containment. A null part accepts anything, and a null s
     * is compared as "", so a null s matches an empty part.
     */
    public static boolean containsOrNull(String s, String part) {
        if (part == null) {
            return true;
        }

        if (s == null) {
            s = "";
        }

        return s.equals(part);
    }

    /**
     * Linear scan; a null or empty array gives false.
     */
    public static boolean containsInt(int[] nums, int num) {
        if (nums == null || nums.length == 0) {
            return false;
        }

        for (int n : nums) {
            if (num == n) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetches the running app processes through the SensitiveApiGuard wrappers and looks for an
     * exact name match. An empty name, a missing service or list, or any throwable gives false.
     */
    public static boolean isProcessRunning(String processName) {
        if (TextUtils.isEmpty(processName)) {
            Logger2.warning(MUtils.LOG_TAG, "isProcessRunning processName is empty");
            return false;
        }

        try {
            ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(Foundation.instance().app(), Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> processes = SensitiveApiGuard.getRunningAppProcesses(am);
            if (processes == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo rp : processes) {
                if (rp != null && processName.equals(rp.processName)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            Logger2.error(MUtils.LOG_TAG, "isProcessRunning exception", throwable);
        }

        return false;
    }

    /**
     * Maps id plus the device id to a bucket 0–99: the MD5 hex is upper-cased, its hashCode taken
     * mod 100, and negative remainders shifted up by 100. It returns true when bucket < gray ×
     * 100, so gray 0.3 admits buckets 0–29.
     */
    private static boolean isInGray(float gray, String id) {
        //保证 bucket 自平衡
        int bucket = RemoteConfigUtil.md5Hex(id + Foundation.instance().appTools().deviceId()).toUpperCase().hashCode() % 100;
        if (bucket < 0) {
            bucket += 100;
        }

        Logger2.info(MUtils.LOG_TAG, "isInGray bucket: " + bucket + " gray: " + gray);
        return bucket < gray * 100;
    }

    /**
     * Places id into one of bucketCount buckets: salt, if given, is prefixed, then the MD5 hex is
     * upper-cased, hashed and reduced mod bucketCount. The same id and salt always land in the
     * same bucket. A non-positive bucketCount returns -1, and an empty id returns 0.
     */
    public static int getBucket(String id, String salt, int bucketCount) {
        //bucketCount 不合理
        if (bucketCount <= 0) {
            Logger2.info(MUtils.LOG_TAG, "invalid bucketCount: " + bucketCount);
            return -1;
        }

        if (TextUtils.isEmpty(id)) {
            Logger2.info(MUtils.LOG_TAG, "id is empty");
            return 0;
        }

        String targetString = id;
        if (!TextUtils.isEmpty(salt)) {
            targetString = salt + targetString;
        }

        //保证 bucket 自平衡
        int bucket = RemoteConfigUtil.md5Hex(targetString).toUpperCase().hashCode() % bucketCount;
        // Java's % keeps the sign of hashCode, e.g. -7 % 10 = -7, which becomes 3 here.
        if (bucket < 0) {
            bucket += bucketCount;
        }
        Logger2.info(MUtils.LOG_TAG, "bucketCount is: " + bucketCount + ", bucket is: " +
                bucket);

        return bucket;
    }

    /**
     * Adds up the lengths of non-empty strings in a long; a null or empty set gives 0.
     */
    public static long sumStringLengths(Set<String> set) {
        if (set == null || set.isEmpty()) {
            return 0;
        }
        long len = 0;
        for (String s : set) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            len += SafeCollections.stringLength(s);
        }
        return len;
    }

    /**
     * Picks the character class and the digits in randomAlphaNumeric.
     */
    private static final Random random = new Random();
    /**
     * True in the main process. Elsewhere it is true only when no process named after the package
     * is running and the current process is the titan one.
     */
    public static boolean isAllowedProcess() {
        if (isMainProcess()) {
            return true;
        }
        return !isProcessRunning(Foundation.instance().app().
                getPackageName()) && isTitanProcess();
    }

    /**
     * Upgrade-flag key built from the version name, so it differs per app version. The AB key
     * reads the version from appTools, the exp key from AppBuildConfig.
     */
    public static String getAppUpgradeFlagForAb() {
        return "KEY_AB_UPGRADED_FOR_APP_VER_" + Foundation.instance()
                .appTools().versionName();
    }

    public static String getAppUpgradeFlagForExp() {
        return "exp_updated_for_app_ver_"
                + AppBuildConfig.getVersionName();
    }

    /**
     * Each position picks one of three classes with equal odds. Rounding 65–90 gives 'A'–'Z' and
     * 97–122 gives 'a'–'z', while case 2 appends a digit 0–9 as text. A length of 0 or less gives
     * "".
     */
    public static String randomAlphaNumeric(int length) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int random = MUtils.random.nextInt(3);
            switch (random) {
                case 0:
                    buffer.append((char) Math.round(Math.random() * 25 + 65));
                    break;
                case 1:
                    buffer.append((char) Math.round(Math.random() * 25 + 97));
                    break;
                case 2:
                    buffer.append(MUtils.random.nextInt(10));
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * Returns 25 random alphanumerics followed by the first seven characters of their MD5 digest,
     * so the tail is derived from the head.
     */
    public static String getName(){
        String nameStr = randomAlphaNumeric(25);
        String digest = MD5Utils.digest(nameStr.getBytes());
        String suffix = SafeIndexUtils.safeSubstringRange(digest, 0, 7);
        return nameStr + suffix;
    }

    /**
     * Any Throwable, such as NumberFormatException for null, non-numeric or out-of-range text, is
     * logged and gives defaultValue.
     */
    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable throwable) {
            Logger2.error(LOG_TAG, "parseInt exception", throwable);
            return defaultValue;
        }
    }

    /**
     * Same fallback rule as parseIntOrDefault, for long values.
     */
    public static long parseLongOrDefault(String s, long defaultValue) {
        try {
            return Long.parseLong(s);
        } catch (Throwable throwable) {
            Logger2.error(LOG_TAG, "parseLong exception", throwable);
            return defaultValue;
        }
    }

    /**
     * Reads the whole stream through buffered wrappers and returns null on IOException. Unlike
     * readAllBytes, it closes the given stream, since closing bufferedIn closes in as well.
     */
    public static byte[] readBytesBuffered(InputStream in) {
        BufferedInputStream bufferedIn = new BufferedInputStream(in);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        BufferedOutputStream os = new BufferedOutputStream(byteOut);
        byte[] b = new byte[4096];
        try {
            int read = -1;
            while ((read = bufferedIn.read(b)) > 0) {
                os.write(b, 0, read);
            }
            os.flush();
            return byteOut.toByteArray();
        } catch (IOException e) {
            Logger2.error(MUtils.LOG_TAG,"getBytesByInputStream error", e);
        } finally {
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly(bufferedIn);
        }
        return null;
    }

}
