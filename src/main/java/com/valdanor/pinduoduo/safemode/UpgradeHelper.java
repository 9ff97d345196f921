package com.valdanor.pinduoduo.safemode;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.android.efix.PatchRunningInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

/**
 * Patch and app-upgrade requests of the safe-mode screen, over plain HttpURLConnection.
 */
public class UpgradeHelper {
    private static final String TAG = "App.SafeModeUpgrade";

    /**
     * Patch-upgrade request: the Kenit (type 0) and efix (type 3) versions running now.
     */
    public static JSONObject getPatchBody(Context context) {
        JSONObject body = new JSONObject();
        try {
            String commitId = PatchCommitIdProvider.getInstance(context).getCommitId();
            JSONArray patches = new JSONArray();
            patches.put(new JSONObject().put("patch_type", "0")
                    .put("patch_version", String.valueOf(ShareKenitInternals.getPatchVersion(context)))
                    .put("commit_id", commitId));
            patches.put(new JSONObject().put("patch_type", "3")
                    .put("patch_version", String.valueOf(PatchRunningInfo.LOAD_PATCH_VERSION))
                    .put("commit_id", commitId));
            body.put("manufacturer", Build.MANUFACTURER)
                    .put("inner_pacth_list", patches)
                    .put("apk_arch", ApkArchUtil.getApkArch())
                    .put("runtime_arch", ApkArchUtil.getCpuAbi())
                    .put("safe_mode", true);
        } catch (Exception e) {
            Logger.e(TAG, "build patch body failed", e);
        }
        return body;
    }

    /**
     * App-upgrade request for the installed build, as a manual check.
     */
    public static JSONObject getUpgradeBody(Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("manual", "1")
                    .put("build_no", versionCode(context))
                    .put("internal_no", Foundation.instance().appTools().internalNo())
                    .put("arch_list", new JSONArray().put(ApkArchUtil.getCpuAbi()))
                    .put("safe_mode", true);
        } catch (Exception e) {
            Logger.e(TAG, "build upgrade body failed", e);
        }
        return body;
    }

    private static int versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Asks the patch server for a fix of this build; true when it offers one (a patch or a rollback),
     * which the normal start then downloads.
     */
    public static boolean checkUpgrade(Context context, String url) {
        String reply = SafeModeReporter.post(url, getPatchBody(context).toString());
        if (TextUtils.isEmpty(reply)) {
            return false;
        }
        try {
            String text = reply.trim();
            JSONArray list = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("result");
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject patch = list.optJSONObject(i);
                if (patch != null && (!TextUtils.isEmpty(patch.optString("url")) || patch.optBoolean("rollback"))) {
                    Logger.i(TAG, "fix offered: %s", patch);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "bad patch reply " + reply, e);
        }
        return false;
    }

    /**
     * The app-upgrade reply when it offers a newer build with a package url, else null.
     */
    public static JSONObject fetchUpgradeInfo(Context context, String url) {
        String reply = SafeModeReporter.post(url, getUpgradeBody(context).toString());
        if (TextUtils.isEmpty(reply)) {
            return null;
        }
        try {
            JSONObject info = new JSONObject(reply);
            if (TextUtils.isEmpty(info.optString("url")) || info.optLong("build_no") < versionCode(context)) {
                return null;
            }
            return info;
        } catch (Exception e) {
            Logger.e(TAG, "bad upgrade reply " + reply, e);
            return null;
        }
    }

    /**
     * Downloads url into file on the calling thread; listener hears of each chunk.
     */
    public static void downloadFile(String url, File file, ProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.i(TAG, "download %s: http %s", url, connection.getResponseCode());
                return;
            }
            long length = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    received += n;
                    if (length > 0) {
                        listener.onProgress(received, length);
                    }
                }
            }
            if (length <= 0) {
                listener.onFinish();
            }
        } catch (Exception e) {
            Logger.e(TAG, "download " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
