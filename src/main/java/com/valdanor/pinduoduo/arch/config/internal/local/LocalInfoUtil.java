/*
 * Keeps local config data in files under the BASIC_SUPPORT storage directory, each encrypted with
 * AES under a fresh random 16-character key. A key-value store named KV_NAME maps a data key to
 * JSON of LocalFileInfo holding the bs value, file path and secret key. saveData writes the
 * encrypted file, records its info, then hands the superseded file, or the new file if the record
 * did not take, to StorageUtils.checkDir. deleteUselessFiles scans the directory for files whose
 * names carry a valid check suffix and are not referenced under any of the three data keys. Both
 * share LOCK, so a scan cannot interleave with a save.
 */
package com.valdanor.pinduoduo.arch.config.internal.local;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

public class LocalInfoUtil {

    private static final String TAG = "PinRC.LocalInfoUtil";
    public static final String FIRST_DATA_KEY = "187EF4436122D1CC2F40DC2B92F0EBA0";
    public static final String SECOND_DATA_KEY = "2245023265AE4CF87D02C8B6BA991139";
    public static final String THIRD_DATA_KEY = "B0AB0254BD58EB87EAEE3172BA49FEFB";
    public static final String KV_NAME = "base-support";
    private static final Object LOCK = new Object();

    /**
     * Created once at class load; get() is called on every access rather than caching the store
     * here.
     */
    private static final Supplier<MyMMKV> kvStore = RemoteConfig.getRcProvider().createKv(KV_NAME, true);


    /**
     * Returns only the filePath from the stored JSON, or null when the store yields null or the
     * JSON does not parse into a LocalFileInfo.
     */
    public static String getLocalFileName(String key) {
        String str = kvStore.get().get(key, "");
        if (str == null) {
            return null;
        }
        // the stored info holds the encryption key, so only its length is logged
        Logger2.info(TAG, "getLocalFileName str length is " + str.length());
        LocalFileInfo info = GsonUtil.fromJson(str, LocalFileInfo.class);
        if (info == null) {
            return null;
        }
        return info.filePath;
    }

    public static void deleteUselessFiles() {
        synchronized (LOCK) {
            Logger2.info(TAG, "begin delete useless file");
            File filesDir = StorageUtils.getFilesDir(
                    PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT);
            // listFiles returns null when the directory cannot be listed; that and an empty
            // directory both end the scan early.
            File[] files = filesDir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            Logger2.info(TAG, "all files number is %s", files.length);

            // The three recorded paths are read once before the loop; a file is kept whenever its
            // name appears as a substring of any of them.
            String firstString = getLocalFileName(FIRST_DATA_KEY);
            String secondString = getLocalFileName(SECOND_DATA_KEY);
            String thirdString = getLocalFileName(THIRD_DATA_KEY);

            for (File file : files) {
                if (file == null || file.getName() == null) {
                    continue;
                }
                String name = file.getName();
                // Only 32-character names are candidates: the first 25 characters are hashed, and
                // the last 7 must equal the first 7 characters of that MD5 digest.
                if (SafeCollections.length(name) != 32) {
                    continue;
                }
                String str = SafeIndexUtils.safeSubstringRange(name, 0, 25);
                String checkBit = SafeIndexUtils.safeSubstring(name, 25);
                Logger2.info(TAG, "str is %s, checkBit is %s", str, checkBit);
                // A file is handled only if its check suffix matches and none of the three
                // recorded paths contains its name; files of any other shape are never touched.
                if (SafeCollections.equals(
                        SafeIndexUtils.safeSubstringRange(MD5Utils.digest(str), 0, 7), checkBit) &&
                        (firstString == null || !firstString.contains(name)) &&
                        (secondString == null || !secondString.contains(name)) &&
                        (thirdString == null || !thirdString.contains(name))) {
                    // 这里应该是找到了可以删除的文件
                    MReporter.report(ErrorCode.FindUselessFiles.code, "find useless files: " + name);
                    // Passed to StorageUtils.checkDir with tag BS, the same call saveData uses for
                    // files it replaces.
                    StorageUtils.checkDir(file, "BS");
                    Logger2.info(TAG, "delete useless file: %s", file.getName());
                }
            }
            Logger2.info(TAG, "end delete useless file");
        }
    }

    public static void saveData(String key, byte[] data, String bs) throws IOException {
        synchronized (LOCK) {
            Logger2.info(TAG, "begin upgrade data for %s", key);
            // A new random key for every save, so each file has its own key, stored next to its
            // path in the record.
            String sk = MUtils.randomAlphaNumeric(16);
            byte[] encrypted = MUtils.aesEncryptWithCommonSpec(data, new SecretKeySpec(sk.getBytes(), "AES"));
            // Null or empty ciphertext is reported and thrown as IOException before any file or
            // record is written.
            if (encrypted == null || encrypted.length <= 0) {
                Logger2.error(TAG, "encrypt data fail");
                MReporter.reportError(ErrorCode.EncryptDataNUll.code,
                        "encrypted data is null", key);
                throw new IOException("[saveData] Not allowed to write empty data to local file");
            }
            Logger2.info(TAG, "encrypted length is " + encrypted.length);
            String absPath = StorageUtils.getFilesDir(PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT).getAbsolutePath();
            String name = MUtils.getName();
            MUtils.writeFileSafely(encrypted, absPath, name);
            // The previous path is read before the record is overwritten, so the old file can be
            // released afterwards.
            String originString = getLocalFileName(key);

            // 写入MMKV
            LocalFileInfo info = new LocalFileInfo(bs, absPath + File.separator + name, sk);
            String str = GsonUtil.toJson(info);
            kvStore.get().put(key, str);

            // Reading the record back shows whether the put took effect: storeString equals the
            // new path only if it did.
            String storeString = getLocalFileName(key);
            // The old file is released only when a previous record existed and the stored path now
            // differs from it; an unchanged path keeps it.
            if (originString != null && !SafeCollections.equals(originString, storeString)) {
                // 删除旧文件
                StorageUtils.checkDir(new File(originString), "BS");
                Logger2.info(TAG, "delete old file %s", originString);
            }

            // If the stored path is not the new one, the freshly written file is released and the
            // failure reported; a null readback skips this branch.
            if (storeString != null &&
                    !SafeCollections.equals(storeString, absPath + File.separator + name)) {
                // 如果写入MMKV失败，则删除刚才写入的信息
                StorageUtils.checkDir(new File(absPath + File.separator + name), "BS");
                MReporter.reportError(ErrorCode.SaveInfoToMMKVFail.code,
                        "save new file path fail", key);
                Logger2.error(TAG, "newFilePath save mmkv fail, delete new file");
            }

            Logger2.info(TAG, "end upgrade data for %s", key);
        }
    }
}
