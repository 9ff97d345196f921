/*
 * File helpers that stream through 4096-byte buffers, catch any Exception, log it with Logger2 and
 * close their streams in finally through closeQuietly. Callers get a result value instead of an
 * exception.
 */
package com.melvetor.android.common.util;

import com.valdanor.core.log.Logger2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class IoUtils {
    public static boolean copyFile(String src, String dst) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(src);
            // FileOutputStream truncates an existing dst, so a failed copy can leave it partly
            // written.
            fo = new FileOutputStream(dst);

            int bytesRead;
            byte buf[] = new byte[4096];
            while ((bytesRead = fi.read(buf)) != -1) {
                fo.write(buf, 0, bytesRead);
            }
            // Close errors happen after this return value is chosen and are only printed, so they
            // do not turn true into false.
            return true;
        } catch (Exception e) {
            Logger2.error("IoUtils", e);
        } finally {
            closeQuietly(fi);
            closeQuietly(fo);
        }
        return false;
    }

    public static boolean isExistingFile(File file) {
        return file != null && file.isFile() && file.exists();
    }

    /**
     * A null argument is ignored, and an IOException from close is printed, not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String readFileToString(File file) {
        if (file != null && file.exists()) {
            StringBuilder sb = new StringBuilder(4096);
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                // The reader decodes with the platform default charset.
                br = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so a '\n' is added back after each line.
                    sb.append(line).append('\n');
                }
            } catch (Exception e) {
                Logger2.error("IoUtils", e);
            } finally {
                IoUtils.closeQuietly(fis);
                IoUtils.closeQuietly(br);
            }
            // After a read error, the text read so far is returned; a failure to open gives an
            // empty string, and null is returned only for a null or missing file.
            return sb.toString();
        }

        return null;
    }

    public static byte[] readFileToBytes(File file) {
        byte[] result = new byte[0];
        if (file != null && file.exists()) {
            byte[] buf = new byte[4096];
            FileInputStream fis = null;
            ByteArrayOutputStream bos = null;

            try {
                fis = new FileInputStream(file);
                bos = new ByteArrayOutputStream();

                int readSize;
                while ((readSize = fis.read(buf, 0, buf.length)) != -1) {
                    bos.write(buf, 0, readSize);
                }
                // result is replaced only after the whole file has been read, so any failure,
                // including a null or missing file, yields an empty array and never null.
                result = bos.toByteArray();
            } catch (Exception e) {
                Logger2.error("IoUtils", e);
            } finally {
                IoUtils.closeQuietly(fis);
                IoUtils.closeQuietly(bos);
            }
            return result;
        }

        return result;
    }
}
