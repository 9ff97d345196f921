package com.valdanor.basiccomponent.iris;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File, URL and status helpers of the download engine.
 */
public class IrisUtils {
    private static final String TAG = "Iris.Utils";

    public static String getHost(String url) {
        try {
            String host = new URI(url).getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 2 while the engine runs the task, 1 while it waits or has ended.
     */
    public static int getTaskStatus(am_okdownload.c task) {
        return am_okdownload.d.j().a().b(task) ? 2 : 1;
    }

    /**
     * One value per header, the first; keys as the server sent them.
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> result = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    result.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        }
        return result;
    }

    /**
     * Where downloads are written before they are copied to their save path.
     */
    public static String getDownloadDir() {
        Context context = ConfigSwitch.getContext();
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "iris").getAbsolutePath();
    }

    /**
     * Copies src to dst and, when md5 is given, checks the copy against it. The second value is
     * the reason of a failure.
     */
    public static Pair<Boolean, String> copyFile(String business, String src, String dst, String md5) {
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return new Pair<>(false, "cannot create " + parent + " for " + business);
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Logger2.e(TAG, "copy %s to %s failed:%s", src, dst, e.toString());
            return new Pair<>(false, "copy failed:" + e);
        }
        if (!TextUtils.isEmpty(md5) && !md5.toLowerCase(Locale.getDefault()).equals(getFileMd5(dstFile))) {
            return new Pair<>(false, "md5 mismatch after copy");
        }
        return new Pair<>(true, "");
    }

    /**
     * Lower-case hex MD5 of the file, or "" when it cannot be read.
     */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
