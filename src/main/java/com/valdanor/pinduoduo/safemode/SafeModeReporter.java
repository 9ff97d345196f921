package com.valdanor.pinduoduo.safemode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.thread.ThreadPool;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Safe-mode events and the actions around them. Events are posted as JSON over plain
 * HttpURLConnection, as the app's own stack may be what crashes.
 */
public class SafeModeReporter {
    private static final String TAG = "App.SafeModeReporter";
    static final String REPORT_URL = "https://apm-a.example/api/pmm/defined";

    public static void onEnter(Activity activity) {
        Logger.i(TAG, "enter safe mode, real mode %s", SafeModeManager.getInstance().getRealMode());
    }

    public static Map<String, String> buildParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("event", "safe_mode");
        params.put("package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("version_name", info.versionName);
            params.put("version_code", String.valueOf(info.versionCode));
        } catch (Exception e) {
            Logger.e(TAG, "read package info failed", e);
        }
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }

    public static void report(Map<String, String> params) {
        final JSONObject body = new JSONObject();
        try {
            body.put("type", "safe_mode");
            body.put("timestamp", System.currentTimeMillis());
            body.put("tags", new JSONObject(params));
        } catch (Exception e) {
            return;
        }
        ThreadPool.getInstance().execute(() -> post(REPORT_URL, body.toString()));
    }

    /**
     * POSTs a JSON body; returns the reply body, or null on any failure.
     */
    static String post(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.i(TAG, "post %s: http %s", url, code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    buffer.write(buf, 0, n);
                }
                return buffer.toString("UTF-8");
            }
        } catch (Exception e) {
            Logger.e(TAG, "post " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void applyPatch(Context context) {
        Map<String, String> params = buildParams(context);
        params.put("error_code", String.valueOf(104));
        params.put("desc", "apply patch");
        report(params);
    }

    public static void applyUpgrade(Context context) {
        Map<String, String> params = buildParams(context);
        params.put("error_code", String.valueOf(105));
        params.put("desc", "apply upgrade");
        report(params);
    }

    /**
     * Lower-case hex MD5 of a file, or null when it can't be read.
     */
    public static String fileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e(TAG, "md5 of " + file + " failed", e);
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void installApk(Activity activity, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".upgrade.provider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apk.setReadable(true, false);
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Leaves safe mode and starts the app normally.
     */
    public static void exitSafeMode(Context context) {
        SafeModeManager.getInstance().clear();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
    }
}
