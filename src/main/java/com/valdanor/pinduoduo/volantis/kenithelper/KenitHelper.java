package com.valdanor.pinduoduo.volantis.kenithelper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;
import com.valdanor.pinduoduo.volantis.kenit.KenitPatchManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import xmg.mobilebase.kenit.entry.ApplicationLike;
import xmg.mobilebase.kenit.lib.util.KenitUtil;
import xmg.mobilebase.kenit.loader.shareutil.ShareIntentUtil;
import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

/**
 * The app's side of the Kenit patch runtime. A patch is installed into files/kenit/<md5>/patch.apk
 * with files/kenit/patch.info naming it; at each start the installer checks the named patch and
 * what the loader did with it, and keeps the result (code 0 = patch intact and loaded).
 */
public class KenitHelper {
    private static final String TAG = "Kenit.KenitHelper";
    public static final int CODE_OK = 0;
    public static final int CODE_DISABLED = -1;
    public static final int CODE_NO_PATCH_DIR = -2;
    public static final int CODE_NO_PATCH_INFO = -3;
    public static final int CODE_PATCH_INFO_CORRUPTED = -4;
    public static final int CODE_PATCH_FILE_MISSING = -5;
    public static final int CODE_PATCH_MD5_MISMATCH = -6;
    public static final int CODE_INSTALL_FAILED = -7;
    public static final int CODE_NOT_LOADED = -8;

    private static volatile LoadResult loadResult = new LoadResult(ShareIntentUtil.CODE_UNKNOWN, null, false, 0, 0);
    private static KenitUtil.Listener listener;
    private static long startTime;
    private static long applicationStartMillisTime;

    /**
     * Result of the start-time patch check.
     */
    public static class LoadResult {
        public final int code;
        public final String patchMd5;
        public final boolean oatExists;
        public final long startTime;
        public final long endTime;

        LoadResult(int code, String patchMd5, boolean oatExists, long startTime, long endTime) {
            this.code = code;
            this.patchMd5 = patchMd5;
            this.oatExists = oatExists;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Intent getTinkerResultIntent() {
            if (code == ShareIntentUtil.CODE_UNKNOWN) {
                return null;
            }
            Intent intent = new Intent();
            intent.putExtra(ShareIntentUtil.INTENT_RETURN_CODE, code);
            intent.putExtra("intent_patch_oat_file_exist", oatExists);
            intent.putExtra("patch_md5", patchMd5);
            return intent;
        }
    }

    public static class Installer {
        private final ApplicationLike applicationLike;
        private boolean enabled;

        Installer(ApplicationLike applicationLike) {
            this.applicationLike = applicationLike;
        }

        public Installer setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public void install() {
            long start = System.currentTimeMillis();
            Context context = applicationLike.getApplication();
            int code;
            String md5 = null;
            if (!enabled) {
                code = CODE_DISABLED;
            } else if (!patchDir(context).isDirectory()) {
                code = CODE_NO_PATCH_DIR;
            } else {
                Properties info = readInfo(context);
                md5 = info == null ? null : info.getProperty("md5");
                if (info == null) {
                    code = CODE_NO_PATCH_INFO;
                } else if (TextUtils.isEmpty(md5)) {
                    code = CODE_PATCH_INFO_CORRUPTED;
                } else if (!patchFile(context, md5).isFile()) {
                    code = CODE_PATCH_FILE_MISSING;
                } else if (!md5.equalsIgnoreCase(FileMd5Util.md5(patchFile(context, md5)))) {
                    code = CODE_PATCH_MD5_MISMATCH;
                } else if (ShareIntentUtil.getIntentReturnCode(applicationLike.getTinkerResultIntent()) != CODE_OK) {
                    // Intact, but the loader did not load it at this start.
                    code = CODE_NOT_LOADED;
                } else {
                    code = CODE_OK;
                }
            }
            boolean ok = code == CODE_OK;
            boolean oat = ok && new File(new File(patchDir(context), md5), "oat").isDirectory();
            loadResult = new LoadResult(code, ok ? md5 : null, oat, start, System.currentTimeMillis());
            Logger2.i(TAG, "install result code %s, md5 %s, %s ms after app start (task start %s)", code, md5,
                    start - applicationStartMillisTime, startTime);
        }
    }

    public static Installer createInstaller(ApplicationLike applicationLike) {
        return new Installer(applicationLike);
    }

    static File patchDir(Context context) {
        return new File(context.getFilesDir(), "kenit");
    }

    static File patchFile(Context context, String md5) {
        return new File(new File(patchDir(context), md5), "patch.apk");
    }

    private static File infoFile(Context context) {
        return new File(patchDir(context), "patch.info");
    }

    private static Properties readInfo(Context context) {
        File file = infoFile(context);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            Properties info = new Properties();
            info.load(in);
            return info;
        } catch (IOException e) {
            return new Properties();
        }
    }

    /**
     * Installs the downloaded patch file for the next start, then reports the outcome to the
     * listener and to KenitPatchManager.
     */
    public static void applyPatch(Context context, String path) {
        KenitUtil.setInstalling(context, true);
        int code = CODE_OK;
        String md5 = null;
        try {
            File source = new File(path);
            new ZipFile(source).close();
            md5 = FileMd5Util.md5(source);
            if (TextUtils.isEmpty(md5)) {
                throw new IOException("can't read " + path);
            }
            File target = patchFile(context, md5);
            copy(source, target);
            Properties info = new Properties();
            info.setProperty("md5", md5);
            info.setProperty("path", target.getAbsolutePath());
            File tmp = new File(patchDir(context), "patch.info.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                info.store(out, null);
            }
            if (!tmp.renameTo(infoFile(context))) {
                throw new IOException("can't write patch.info");
            }
        } catch (IOException e) {
            Logger2.e(TAG, "apply patch " + path + " failed", e);
            code = CODE_INSTALL_FAILED;
        } finally {
            KenitUtil.setInstalling(context, false);
        }
        boolean success = code == CODE_OK;
        Logger2.i(TAG, "apply patch %s: %s", path, success);
        if (listener != null) {
            listener.onInstallResult(success, path, code);
        }
        Map<String, String> props = new HashMap<>();
        props.put("installCode", String.valueOf(code));
        props.put("patchMd5", String.valueOf(md5));
        KenitPatchManager.getInstance(context).reportPatchComplete(success, null, props);
    }

    private static void copy(File source, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * The installed patch is no longer loaded from the next start on.
     */
    public static void rollbackPatch(Context context) {
        File info = infoFile(context);
        if (info.exists() && !info.delete()) {
            Logger2.w(TAG, "delete %s failed", info);
        }
        ShareKenitInternals.setPatchVersion(context, 0);
    }

    /**
     * Removes every installed patch file.
     */
    public static void clearPatch(Context context) {
        deleteRecursively(patchDir(context));
        ShareKenitInternals.setPatchVersion(context, 0);
    }

    public static void reset(Context context) {
        rollbackPatch(context);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Logger2.w(TAG, "delete %s failed", file);
        }
    }

    public static void savePatchInfo(Context context, String patchInfo) {
        context.getSharedPreferences("kenit_share_config", Context.MODE_MULTI_PROCESS)
                .edit().putString("patch_info", patchInfo).apply();
    }

    /**
     * Unpacks the installed patch's native libraries of one ABI next to it; true when it has any.
     */
    public static boolean installNativeLibraryAbi(ApplicationLike applicationLike, String abi) {
        Context context = applicationLike.getApplication();
        Properties info = readInfo(context);
        String md5 = info == null ? null : info.getProperty("md5");
        if (TextUtils.isEmpty(md5) || !patchFile(context, md5).isFile()) {
            return false;
        }
        File libDir = new File(new File(patchDir(context), md5), "lib/" + abi);
        String prefix = "lib/" + abi + "/";
        boolean found = false;
        try (ZipFile zip = new ZipFile(patchFile(context, md5))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(prefix) || name.contains("..")) {
                    continue;
                }
                File target = new File(libDir, name.substring(prefix.length()));
                if (!libDir.isDirectory() && !libDir.mkdirs()) {
                    return false;
                }
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                found = true;
            }
        } catch (IOException e) {
            Logger2.e(TAG, "install native libraries " + abi + " failed", e);
            return false;
        }
        return found;
    }

    public static boolean hasDex2Oat() {
        return loadResult.oatExists;
    }

    public static boolean isApplySuccess() {
        return loadResult.code == CODE_OK;
    }

    public static int getLoadCode() {
        return loadResult.code;
    }

    public static LoadResult getLoadResult() {
        return loadResult;
    }

    /**
     * MD5 of the patch loaded at this start, or null.
     */
    public static String getPatchFileMd5() {
        return loadResult.patchMd5;
    }

    public static long getLoadStartTime() {
        return loadResult.startTime;
    }

    public static long getLoadEndTime() {
        return loadResult.endTime;
    }

    public static void setListener(KenitUtil.Listener kenitListener) {
        listener = kenitListener;
    }

    public static void setStartTime(long time) {
        startTime = time;
    }

    public static void setApplicationStartMillisTime(long time) {
        applicationStartMillisTime = time;
    }
}
