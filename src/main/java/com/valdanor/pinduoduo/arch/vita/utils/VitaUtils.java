/*
 * Static helpers for the Vita code: process and thread checks, file cleanup driven by a keep set,
 * checking a stream's SHA256withRSA signature against a built-in public key, zip extraction, MD5
 * hex digests, and small string, number and URL helpers. The methods share no state.
 * clearFilesOnKeep and deleteUnkeptFiles rely on getPathAtLevel to turn each file into a path
 * relative to the top directory before looking it up in the keep set. unzipFile opens the stream
 * that extractZip reads. Most helpers log failures through Logger2 and return false, null or an
 * empty string, while unzipFile and extractZip let exceptions propagate to the caller.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VitaUtils {
    private static final String LOG_TAG = "Vita.VitaUtils";
    private static final String MANIFEST_SUFFIX = ".manifest";
    private static final String DEFAULT_VERSION = "0.0.0";

    /**
     * 是否在期望进程
     *
     * @param context 上下文
     * @return 是否在期望进程
     */
    public static boolean isCurrentProcess(Context context) {
        // True when the main process name derived from the context equals the name of the process
        // this code is running in.
        return SafeCollections.objectEquals(SafeCollections.getMainProcessName(context), PddActivityThread.currentProcessName());
    }

    /**
     * 是否在主进程
     */
    public static boolean isMainProcess() {
        try {
            // The main process of an Android app is named after its package, so equal names mean
            // this is the main process. Any exception on this chain, such as a missing
            // application, is logged and gives false.
            return PddActivityThread.currentApplication().getApplicationContext().getPackageName().equals(PddActivityThread.currentProcessName());
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "get isMainProcess exception", e);
        }

        return false;
    }

    /**
     * 是否在主线程
     */
    public static boolean isMainThread() {
        // Looper.myLooper() is null on a thread without a looper, so such threads compare unequal
        // and give false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 递归删除当前文件夹下的文件
     */
    public static void deleteFilesRecursively(File file) {
        // listFiles returns null when the file is not a directory or cannot be listed, and then
        // nothing is done. Only the contents are removed; the directory passed in is never deleted
        // itself.
        File[] childrenFiles = file.listFiles();
        if (childrenFiles == null) {
            return;
        }

        for (File childFile : childrenFiles) {
            if (childFile.isDirectory()) {
                // Recursing before the delete empties the subdirectory first, so it is already
                // empty when its own deletion is attempted.
                deleteFilesRecursively(childFile);
            }
            SensitiveApiGuard.deleteFile(childFile);
        }
    }

    /**
     * The FileFilter is used only to visit each entry; its result array is ignored. At the top
     * level a file is deleted unless its path relative to dir is in keep or ends with ".manifest"
     * or ".dirty". Files in subdirectories go through deleteUnkeptFiles, which keeps manifests but
     * not ".dirty" files. Directories themselves are never removed. For example, with dir /d, the
     * file /d/a/b.js is checked as "a/b.js".
     */
    public static void clearFilesOnKeep(final File dir, final Set<String> keep) {
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    deleteUnkeptFiles(dir, pathname, keep);
                } else {
                    String relativePath = getPathAtLevel(pathname, dir);
                    //delete unkept file, keeping manifest and dirty files
                    if (!keep.contains(relativePath) && !relativePath.endsWith(MANIFEST_SUFFIX) && !relativePath.endsWith(".dirty")) {
                        SensitiveApiGuard.deleteFile(pathname);
                        Logger2.d(LOG_TAG, "clearFilesOnKeep delete file %s", pathname.getAbsolutePath());
                    }
                }

                // Returning false leaves the array from listFiles empty; the deletion has already
                // happened as a side effect.
                return false;
            }
        });
    }

    /**
     * root stays the top directory through every level of recursion, so relative paths, and the
     * keep lookups, always start from the same place.
     */
    private static void deleteUnkeptFiles(final File root, File dir, final Set<String> keep) {
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    deleteUnkeptFiles(root, pathname, keep);
                } else {
                    String relativePath = getPathAtLevel(pathname, root);
                    //delete unkept file
                    if (!keep.contains(relativePath) && !relativePath.endsWith(MANIFEST_SUFFIX)) {
                        SensitiveApiGuard.deleteFile(pathname);
                    }
                }

                return false;
            }
        });
    }


    /**
     * Cuts the path by character count: it drops upperDir's absolute path plus one separator
     * character. Example: upperDir /a/b (4 characters) and subFile /a/b/c/d.txt give the substring
     * from index 5, "c/d.txt". If the sub path is not longer, the result is "". Callers are
     * expected to pass a subFile that lies inside upperDir.
     */
    public static String getPathAtLevel(File subFile, File upperDir) {
        int upperDepth = SafeCollections.length(upperDir.getAbsolutePath());
        if (upperDepth >= SafeCollections.length(subFile.getAbsolutePath())) {
            return "";
        }

        String subPath = subFile.getAbsolutePath();
        return SafeIndexUtils.safeSubstring(subPath, upperDepth + 1);
    }

    /**
     * @deprecated 使用 {@link VersionUtils2}
     */
    @Deprecated
    public static boolean isSameVersion(String versionX, String versionY) {
        return VersionUtils2.isNewerVersionDeprecated(versionX, versionY);
    }

    /**
     * @deprecated 使用 {@link VersionUtils2}
     */
    @Deprecated
    public static boolean isOlderVersion(String versionX, String versionY) {
        return VersionUtils2.isAtLeastVersion(versionX, versionY);
    }

    /**
     * @deprecated 使用 {@link VersionUtils2}
     */
    @Deprecated
    public static boolean isNewerVersion(String versionX, String versionY) {
        return VersionUtils2.isNewerThan(versionX, versionY);
    }

    /**
     * Feeds the whole stream into the verifier in 32 KB chunks, then checks the Base64-decoded
     * sign against that data. Any exception, including a bad Base64 string or a key that cannot be
     * restored, is logged and gives false. The stream is not closed here; it stays with the
     * caller.
     */
    public static boolean verifySignature(String sign, FileInputStream fileInputStream) {
        try {
            Signature onlineSignature = Signature.getInstance("SHA256WithRSA");
            onlineSignature.initVerify(restorePublicKey(Base64Util.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCrk8GtjzMCjEJo10ykGYKv3tmNVutw1ZbnxoYk2k+I3Mu/+ZVc0b3DyHsnr/RfnkPRborUAlyRkER4D3xH9RHdZNFyTJTVuoObNeabUTbTBz+E7u4e803zlYtRE+ZmmBArXTvHKt88irzhRen4zxVaU6EbcqxurZGL/vOjQU1kVQIDAQAB")));
            byte[] buffer = new byte[32 * 1024];
            int read;
            while (-1 != (read = fileInputStream.read(buffer))) {
                onlineSignature.update(buffer, 0, read);
            }

            return onlineSignature.verify(Base64Util.decode(sign));
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "verifySign failed", e);
        }

        return false;
    }

    /**
     * Builds an RSA public key from X.509 SubjectPublicKeyInfo bytes. On failure it logs and
     * returns null, and the initVerify call above then throws into its catch.
     */
    private static PublicKey restorePublicKey(final byte[] binaryPublicKey) {
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(binaryPublicKey);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Logger2.e(LOG_TAG, "restorePublicKey", e);
        }

        return null;
    }

    /**
     * The finally block closes the zip stream whether extraction succeeds or throws. Errors such
     * as a missing zip file still reach the caller.
     */
    public static void unzipFile(String zipFilePath, String targetDir) throws Exception {
        ZipInputStream zipInputStream = null;
        try {

            zipInputStream = new ZipInputStream(
                new FileInputStream(zipFilePath));
            extractZip(zipInputStream, targetDir);
        } finally {
            closeQuietly(zipInputStream);
        }
    }

    /**
     * 关闭
     *
     * @param closeable 输入输出流
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
                Logger2.e(LOG_TAG, "close input stream exception", exception);
            }
        }
    }


    /**
     * 获取存储可用容量
     */
    public static long getAvailableInternalSpace() {
        // Free space on the data partition = blocks available to the app × block size, multiplied
        // as longs. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(SafeCollections.getPath(path));
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Creates targetDir if it is missing, then handles each entry in turn. Names containing "../"
     * are skipped, directory entries become directories, and file entries are written under
     * targetDir after their parent directory is created. The stream is read but not closed here;
     * closing it belongs to the caller, as unzipFile does.
     */
    public static void extractZip(ZipInputStream zipInputStream, String targetDir) throws Exception {
        File targetDirectory = new File(targetDir);
        // 如果目标目录不存在，则创建
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
        byte[] buffer = new byte[1024];
        ZipEntry ze = zipInputStream.getNextEntry();
        while (ze != null) {
            String name = ze.getName();
            // A skipped entry's data is never read; the next getNextEntry call moves past it.
            if (name.contains("../")) {
                ze = zipInputStream.getNextEntry();
                continue;
            }
            File file = new File(targetDir + File.separator + name);
            if (ze.isDirectory()) {
                if (!file.exists()) {
                    file.mkdirs();
                }
                ze = zipInputStream.getNextEntry();
                continue;
            }
            // The parent directory is the absolute path cut at its last separator. For example,
            // .../res/img/a.png gives .../res/img. This covers entries whose folders have no
            // directory entry of their own.
            String dir = file.getAbsolutePath();
            dir = dir.substring(0, dir.lastIndexOf(File.separator));
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                int length;
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry's bytes through the 1 KB buffer.
                while ((length = zipInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            } finally {
                closeQuietly(fos);
            }

            zipInputStream.closeEntry();
            ze = zipInputStream.getNextEntry();
        }
        zipInputStream.closeEntry();
    }


    /**
     * Returns "" for null or empty input. Each digest byte is masked with 0xFF and padded to two
     * lowercase hex digits, so 0x0A gives "0a" and -1 gives "ff", for 32 characters in all. If an
     * exception occurs, it is logged and whatever was built so far is returned.
     */
    public static String md5(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }

        String md5Value = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] byteArray = md.digest(src.getBytes("UTF-8"));
            for (byte value : byteArray) {
                String hex = Integer.toHexString(value & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                md5Value += hex;
            }
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "md5 exception", e);
        }

        return md5Value;
    }

    /**
     * Removes only one leading separator: "/a/b" becomes "a/b" and "//a" becomes "/a". Null or
     * empty input is returned unchanged.
     */
    public static String stripLeadingSeparator(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }

        if (path.startsWith(File.separator)) {
            path = SafeIndexUtils.safeSubstring(path, 1);
        }
        return path;
    }

    /**
     * BigDecimal(float) holds the float's exact binary value, which is then rounded half-up to two
     * places. For example, 0.125f is exactly representable and gives 0.13. The result is the
     * nearest float to that decimal.
     */
    public static float roundToTwoDecimals(float value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * True only when the file manager reports exactly "0.0.0" for the component; a null version
     * gives false.
     */
    public static boolean isDefaultVersion(String componentName) {
        return TextUtils.equals(DEFAULT_VERSION,
                VitaContext.getVitaFileManager().getCompVersion(componentName));
    }

    /**
     * Pure prefix test on the package name; null or empty input gives false.
     */
    public static boolean isV64OrV7aPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (packageName.startsWith("com.valdanor.pinduoduo.v64") ||
                packageName.startsWith("com.valdanor.pinduoduo.v7a")) {
            return true;
        }

        return false;
    }


    /**
     * Returns null for empty input or for a string that URL cannot parse; the parse failure is
     * logged.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            URL netUrl = new URL(url);
            return netUrl.getHost();
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "get host error", e);
        }

        return null;
    }
}
