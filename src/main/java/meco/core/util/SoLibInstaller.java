package meco.core.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;
import meco.logger.MLog;

/**
 * Installs the kernel's native libraries from its apk, and builds the kernel's class loader.
 */
public class SoLibInstaller {
    private static final String TAG = "Meco.SoLibInstaller";

    /**
     * Extracts lib/<primary abi>/*.so of the apk into destDir; false when none could be written.
     */
    public static boolean install(String apkPath, String destDir) {
        String prefix = "lib/" + Build.SUPPORTED_ABIS[0] + "/";
        File dest = new File(destDir);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            return false;
        }
        int count = 0;
        try (ZipFile apk = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith(prefix) || !name.endsWith(".so") || name.indexOf('/', prefix.length()) >= 0) {
                    continue;
                }
                try (InputStream in = apk.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(dest, name.substring(prefix.length())))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                count++;
            }
        } catch (IOException e) {
            MLog.e(TAG, "install: " + apkPath, e);
            return false;
        }
        MLog.i(TAG, "install: %d libs from %s", count, apkPath);
        return count > 0;
    }

    public static ClassLoader createClassLoader(Context context, String dexPath, String odexPath, String jniLibsPath) {
        return new DexClassLoader(dexPath, odexPath, jniLibsPath, context.getClassLoader());
    }
}
