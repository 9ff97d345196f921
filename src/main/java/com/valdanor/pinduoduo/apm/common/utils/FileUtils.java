/*
 * File helpers for the performance monitor: writing bytes or text, reading whole files or assets,
 * computing MD5, copying, listing and deleting trees, plus line-by-line reading. Failures are
 * logged and turned into return values (false, null, 0, or a partial result) instead of
 * exceptions, and streams are released through closeQuietly. forEachLine drives a LineVisitor;
 * FileLineVisitor adapts it to a LineFilter deciding which lines pass and a LineConsumer receiving
 * them. getPapmDir gives the shared "common" subdirectory of the monitor's working directory,
 * which is empty until the monitor context has one.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FileUtils {
    private static final String TAG = "Papm.Common.FileUtils";

    public static String getPapmDir() {
        String papmDir = ApmContext.getInstance().getPapmDirectory();
        if (TextUtils.isEmpty(papmDir)) {
            ApmLogger.warn(TAG, "please init papm!");
            return "";
        }

        // The result ends with a separator, so callers append a bare file name.
        return papmDir + File.separator + "common" + File.separator;
    }

    /**
     * 将一个字节数组写入到文件
     *
     * @param bytes 要写入的字节数组
     * @param file  要写入的文件
     * @return 写入文件是否成功。
     */
    public static boolean writeBytesToFile(byte[] bytes, File file) {
        // A zero-length array is allowed and produces an empty file; only null is rejected.
        if (null == bytes || null == file) {
            ApmLogger.warn("Papm", "writeBytesToFile bytes is empty or file is null.");
            return false;
        }

        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                file.createNewFile();
            }

            // The stream is opened without append, so existing content is replaced.
            fos = new FileOutputStream(file);
            fos.write(bytes, 0, bytes.length);
            fos.flush();
        } catch (Throwable e) {
            ApmLogger.warn("Papm", "writeBytesToFile fail", e);
            return false;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 将一个字符串写入到文件
     *
     * @param content 要写入的字符串
     * @param file 要写入的文件
     * @return 写入文件是否成功。
     */
    public static boolean writeStringToFile(String content, File file) {
        // Unlike writeBytesToFile, an empty string is rejected; the text is encoded with the
        // platform default charset.
        if (TextUtils.isEmpty(content) || null == file) {
            ApmLogger.warn("Papm", "writeBytesToFile str is empty or file is null.");
            return false;
        }

        return writeBytesToFile(content.getBytes(), file);
    }

    /**
     * 读取文件中的内容到字节数组
     *
     * @param file 文件
     * @return 读取的结果字节数组，如果读取出错，会返回null
     */
    public static byte[] readFileBytes(File file) {
        // The buffer is sized from file.length() before opening, so file must not be null; any
        // read error returns null.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(bytes);
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readStringFromFile(String filePath) {
        return readStringFromFile(filePath, false);
    }

    /**
     * Lines are joined without separators unless isNeedBr is true, which appends "\n" after every
     * line, the last one included; decoding uses the default charset and any error returns null.
     */
    public static String readStringFromFile(String filePath, boolean isNeedBr) {
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();

            fis = new FileInputStream(filePath);
            br = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
                if (isNeedBr) {
                    sb.append("\n");
                }
            }

            return sb.toString();
        } catch (Exception e) {
            ApmLogger.debug(TAG, "readStringFromFile error", e);
        } finally {
            closeQuietly(br);
            closeQuietly(fis);
        }

        return null;
    }

    /**
     * 计算文件的MD5
     *
     * @param imary 文件
     * @return 文件的md5字符串，如果计算失败，则会随机生成一个。
     */
    public static String computeMd5(File imary) {
        InputStream inputStream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(imary);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the digest positive; toString(16) drops leading zeros, so the
            // pad-and-replace below restores exactly 32 hex digits, e.g. "a1…" of 31 digits
            // becomes "0a1…".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            inputStream.close();
            return output;
        } catch (Exception e) {
        } finally {
            closeQuietly(inputStream);
        }
        // On failure a random 32-hex-character string comes back, which has the same shape as a
        // real digest.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 读取Assert文件夹内的文件到字符串
     *
     * @param ct   Context
     * @param file Assert文件夹内的文件名称
     * @return 文件的内容
     */
    public static String readAssetText(Context ct, String file) {
        // Returns null for missing arguments, but after a read error returns whatever text was
        // collected so far, possibly "".
        if (null == ct || TextUtils.isEmpty(file)) {
            return null;
        }

        InputStream inputStream = null;
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            inputStream = ct.getAssets().open(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = bufferedReader.readLine()) != null) {
                // Line breaks are dropped, so multi-line assets come back as one run-on string.
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        return stringBuilder.toString();
    }

    /**
     * 递归获取目录下的所有文件
     *
     * @param baseFile 要获取的目录
     * @param depth    要递归的深度
     * @return 返回文件目录
     */
    public static List<String> listFilesRecursive(File baseFile, int depth) {
        List<String> results = new ArrayList<>();
        collectFiles(baseFile, results, depth);
        return results;
    }

    /**
     * Each level of directories uses one unit of depth; when depth runs out or root is not a
     * directory (including a missing path), root's own path is added. With depth 1 a folder's
     * children are listed, subfolders included as entries but not opened; depth 0 returns the base
     * path itself.
     */
    private static void collectFiles(File root, List<String> result, int depth) {
        if (root.isDirectory() && depth > 0) {
            File[] files = root.listFiles();
            // An unreadable directory contributes no entries at all, not even its own path.
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f != null) {
                    collectFiles(f, result, depth - 1);
                }
            }
        } else {
            result.add(SafeCollections.getPath(root));
        }
    }

    /**
     * 删除文件夹
     *
     * @param file 要删除的目录
     */
    public static void deleteDirectory(File file) {
        if (file == null) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File childFile : files) {
            if (childFile != null) {
                if (childFile.isDirectory()) {
                    deleteDirectory(childFile);
                } else {
                    SensitiveApiGuard.deleteFile(childFile);
                }
            }
        }
        SensitiveApiGuard.deleteFile(file);
    }

    /**
     * 删除文件
     *
     * @param file 要删除的文件
     */
    public static void deleteFile(File file) {
        try {
            // Directories and missing paths are silently skipped; use deleteDirectory for folders.
            if (file != null && (!file.isDirectory()) && file.exists()) {
                SensitiveApiGuard.deleteFile(file);
            }
        } catch (Exception e) {
            ApmLogger.debugFormatted(TAG, "deleteFile error!",file);
        }
    }

    /**
     * 从一个文件复制到另外一个文件
     *
     * @param srcFile      原文件
     * @param destFilePath 要复制到的文件路径
     * @return 要复制的字节总数
     */
    public static long copyFile(File srcFile, File destFilePath) {
        // Returns the number of bytes written: 0 when the source is missing or the target folder
        // cannot be made, and a partial count if the copy fails midway.
        long rs = 0;
        try {
            if (!srcFile.exists()) {
                ApmLogger.warn(TAG, "copy file but origin not exist");
                return 0;
            }

            File destFolder = destFilePath.getParentFile();
            // A bare file name has no parent and is rejected; an existing or newly created folder
            // is accepted.
            if (null == destFolder || (!destFolder.exists() && !destFolder.mkdirs())) {
                ApmLogger.warn(TAG, "copy target dir invalid.");
                return 0;
            }

            FileInputStream input = null;
            OutputStream output = null;
            try {
                input = new FileInputStream(srcFile);
                // Overwrites an existing destination file.
                output = new FileOutputStream(destFilePath);
                byte[] buf = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                    rs += bytesRead;
                }

                output.flush();
            } catch (Throwable e) {
                ApmLogger.warn(TAG, "copy file fail.", e);
            } finally {
                closeQuietly(input);
                closeQuietly(output);
            }
        } catch (Exception e) {
            // Also catches failures before copying starts, such as a null srcFile or destFilePath,
            // returning 0.
            ApmLogger.warn(TAG, "copyFile error.", e);
        }

        return rs;
    }

    /**
     * Null is ignored and close errors are logged, not rethrown, so it can sit in finally blocks
     * without hiding an earlier exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            ApmLogger.warn(TAG, "closeQuietly error.", t);
        }
    }

    /**
     * Only the input file is closed; os stays open and belongs to the caller, and is flushed once
     * the whole file is written.
     */
    public static void copyFileToStream(File file, OutputStream os) {
        if (file == null || (!SafeCollections.exists(file)) || (!file.isFile()) || os == null) {
            ApmLogger.warn(TAG, "copyFileToStream argument invalid");
            return;
        }

        BufferedInputStream is = null;
        byte[] buf = new byte[8192];
        int len = 0;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            while (true) {
                len = is.read(buf);
                // read returns -1 at end of file, which ends the loop.
                if (len <= 0) {
                    break;
                }
                os.write(buf, 0, len);
            }
            os.flush();
        } catch (Exception e) {
            ApmLogger.warn(TAG, "copyFileToStream error", e);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Reads with the default charset; a false return from visit stops early, and open or read
     * errors are logged at debug level only.
     */
    public static void forEachLine(String file, LineVisitor visitor) {
        if (file == null || visitor == null) {
            ApmLogger.debug(TAG, "forEachLine: param not legal! return!");
            return;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(file));) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!visitor.visit(line)) {
                    break;
                }
            }
        } catch (Throwable t) {
            ApmLogger.debug(TAG, "forEachLine", t);
        }
    }

    /**
     * Callback for forEachLine, one line at a time without its line terminator.
     */
    public interface LineVisitor {
        /**
         * 是否继续遍历
         *
         * @param line 每行文件
         * @return true 继续，返回false 则终止遍历
         */
        boolean visit(String line);

        /**
         * Gives callers access to the consumer behind a visitor; plain visitors have none.
         */
        default LineConsumer getConsumer() {
            return null;
        }
    }

    public interface LineConsumer {
        void onLine(String line);
        /**
         * Optional data and label a consumer can expose; the defaults are null and "".
         */
        default Object getExtra() {
            return null;
        }

        default String getTag() {
            return "";
        }
    }

    public interface LineFilter {
        boolean accept(String line);
    }

    /**
     * Without a consumer it accepts nothing: visit returns false on the first line, so forEachLine
     * stops at once.
     */
    public static class FileLineVisitor implements LineVisitor {
        private LineFilter filter;
        private LineConsumer consumer;

        public FileLineVisitor() {

        }

        public FileLineVisitor(LineFilter filter, LineConsumer consumer) {
            this.filter = filter;
            this.consumer = consumer;
        }

        @Override
        public boolean visit(String line) {
            if (consumer == null) {
                return false;
            }
            // A null filter passes every line; lines the filter rejects are skipped but reading
            // continues.
            if (filter == null || filter.accept(line)) {
                consumer.onLine(line);
            }
            return true;
        }

        @Override
        public LineConsumer getConsumer() {
            return consumer;
        }
    }
}
