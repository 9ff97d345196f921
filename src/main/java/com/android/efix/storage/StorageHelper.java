package com.android.efix.storage;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixLog;
import com.android.efix.IoUtils;
import com.android.efix.load.AbConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.BitSet;

/**
 * Files of efix under files/efix_download:
 * <ul>
 * <li>{@code <version>/efix.jar} the installed patch, {@code <version>/md5} its MD5 and
 * {@code <version>/method_ids} the patched method ids, written when it is installed;</li>
 * <li>{@code available_<buildTimestamp>} (main process), {@code available_sub_p_<buildTimestamp>}
 * (all sub-processes) and {@code available_specify_<process>_<buildTimestamp>}: the patch to load
 * at the next start, as lines "version", "load mode", "method ids" (comma separated, may be absent);</li>
 * <li>{@code blacklist/<version>} a disabled patch, and flag files that other classes name.</li>
 * </ul>
 * Available files carry the build timestamp, so a new app build starts without a patch.
 */
public class StorageHelper {
    private static final String TAG = "Efix.StorageHelper";
    private static final String SPECIFY_PREFIX = "available_specify_";
    private final File efixDir;

    public StorageHelper(Context context) {
        this.efixDir = new File(context.getFilesDir(), "efix_download");
    }

    public File getEfixDir() {
        if (!efixDir.exists()) {
            efixDir.mkdirs();
        }
        return efixDir;
    }

    public File getEfixJarFile(long version) {
        return new File(new File(getEfixDir(), String.valueOf(version)), "efix.jar");
    }

    public File getNamedDir(String name) {
        File dir = new File(getEfixDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getAvailableFile() {
        return new File(getEfixDir(), "available_" + AppBuildConfig.buildTimestamp);
    }

    public File getSubAvailableFile() {
        return new File(getEfixDir(), "available_sub_p_" + AppBuildConfig.buildTimestamp);
    }

    public File getSpecifyAvailableFile(String processTag) {
        return new File(getEfixDir(), SPECIFY_PREFIX + processTag + "_" + AppBuildConfig.buildTimestamp);
    }

    /**
     * Marks version as the patch to load in the processes that read target. Returns false when the
     * file could not be written.
     */
    public boolean saveMethodIds(long version, File target) {
        String[] ids = IoUtils.readLines(new File(getEfixJarFile(version).getParentFile(), "method_ids"));
        StringBuilder content = new StringBuilder();
        content.append(version).append('\n').append(AbConfig.getLoadMode()).append('\n');
        if (ids != null && ids.length > 0) {
            content.append(ids[0]).append('\n');
        }
        return writeText(target, content.toString());
    }

    /**
     * Records the method ids of an installed patch; saveMethodIds copies them into available files.
     */
    public boolean saveInstalledMethodIds(long version, BitSet methodIds) {
        StringBuilder ids = new StringBuilder();
        for (int id = methodIds.nextSetBit(0); id >= 0; id = methodIds.nextSetBit(id + 1)) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        return writeText(new File(getEfixJarFile(version).getParentFile(), "method_ids"), ids.toString());
    }

    /**
     * Version stored in an available file, or 0 when it is missing or unreadable.
     */
    private static long readVersion(File availableFile) {
        String[] lines = IoUtils.readLines(availableFile);
        if (lines == null || lines.length == 0) {
            return 0;
        }
        try {
            return Long.parseLong(lines[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void clearAvailable() {
        deleteFile(getAvailableFile());
    }

    public void clearSubAvailable() {
        deleteFile(getSubAvailableFile());
    }

    public void clearSpecifyAvailable() {
        File[] files = getEfixDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(SPECIFY_PREFIX)) {
                deleteFile(file);
            }
        }
    }

    public boolean hasAvailablePatch() {
        return getAvailableFile().exists();
    }

    /**
     * An available file without a readable version is deleted, so no start tries to load it.
     */
    public boolean isAvailableValid() {
        return checkAvailable(getAvailableFile());
    }

    public boolean isSubAvailableValid() {
        return checkAvailable(getSubAvailableFile());
    }

    private boolean checkAvailable(File file) {
        if (readVersion(file) > 0) {
            return true;
        }
        EfixLog.logErrorFormat(TAG, "invalid available file %s, exists: %s", file.getName(), file.exists());
        deleteFile(file);
        return false;
    }

    public boolean isBlacklisted(long version) {
        return new File(new File(getEfixDir(), "blacklist"), String.valueOf(version)).exists();
    }

    /**
     * Blacklists version and removes every available file, so no process loads a patch again
     * until a new one is installed.
     */
    public void disablePatch(long version) {
        EfixLog.logInfoFormat(TAG, "disable patch %s", version);
        createFileIfAbsent(new File(getNamedDir("blacklist"), String.valueOf(version)));
        clearAvailable();
        clearSubAvailable();
        clearSpecifyAvailable();
    }

    /**
     * Compares the MD5 of efix.jar in patchDir with the one recorded at install.
     */
    public boolean checkMd5(File patchDir) {
        String[] expected = IoUtils.readLines(new File(patchDir, "md5"));
        if (expected == null || expected.length == 0 || TextUtils.isEmpty(expected[0])) {
            return false;
        }
        return expected[0].trim().equalsIgnoreCase(md5(new File(patchDir, "efix.jar")));
    }

    /**
     * Hex MD5 of file, or null when it cannot be read.
     */
    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            EfixLog.logErrorFormat(TAG, "md5 of %s failed: %s", file.getName(), e.getMessage());
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Result of a patch install done from safe mode: "suc", an error message, or null when there
     * was none.
     */
    public String readSafeModeInstall() {
        String[] lines = IoUtils.readLines(new File(getEfixDir(), "safe_mode_install"));
        return lines == null || lines.length == 0 ? null : lines[0];
    }

    public void deleteSafeModeInstallFile() {
        deleteFile(new File(getEfixDir(), "safe_mode_install"));
    }

    public static boolean writeText(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            EfixLog.logErrorFormat(TAG, "write %s failed: %s", file.getName(), e.getMessage());
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    public static void createFileIfAbsent(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (Exception e) {
            EfixLog.logErrorFormat(TAG, "create %s failed: %s", file.getName(), e.getMessage());
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            EfixLog.logErrorFormat(TAG, "delete %s failed", file.getName());
        }
    }

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        deleteFile(file);
    }
}
