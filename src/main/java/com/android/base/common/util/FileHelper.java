package com.android.base.common.util;

import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;

public final class FileHelper {

    public static String readString(File file, Charset charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return new String(bytes, 0, offset, charset);
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Makes link a symbolic link to target; false when that fails.
     */
    public static boolean symlink(File target, File link) {
        try {
            Os.symlink(target.getAbsolutePath(), link.getAbsolutePath());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Copies src over dest, creating dest's directories.
     */
    public static void copyFile(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) {
            ensureDir(parent);
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            CloseUtils.closeQuietly(in);
            CloseUtils.closeQuietly(out);
        }
    }

    /**
     * Makes sure dir exists as a directory.
     */
    public static void ensureDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create dir " + dir);
        }
    }

    /**
     * True when another holder has file locked.
     */
    public static boolean isLockedByOther(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            FileLock lock = raf.getChannel().tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            CloseUtils.closeQuietly(raf);
        }
    }
}
