package com.valdanor.pinduoduo.xlog_upload;

import android.app.Application;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the app's log files of one day: they are zipped and posted to the file host with the
 * user and device fields, and the outcome goes to the request's listener.
 */
public class XlogUpload {
    private static final String TAG = "XlogUpload";

    private static Application application;
    private static int appId;
    private static HostProvider hostProvider;
    private static String logPath;
    private static String appVersion;
    private static UploadInfoProvider infoProvider;
    private static final OkHttpClient client = new OkHttpClient();

    public static Setup setup(Application app, int id, HostProvider provider) {
        return new Setup(app, id, provider);
    }

    public static UploadRequest newUploadRequest(String uuid) {
        return new UploadRequest(uuid);
    }

    public static class Setup {
        private final Application app;
        private final int id;
        private final HostProvider provider;
        private String path;
        private String version;
        private UploadInfoProvider info;

        Setup(Application app, int id, HostProvider provider) {
            this.app = app;
            this.id = id;
            this.provider = provider;
        }

        public Setup setLogPath(String path) {
            this.path = path;
            return this;
        }

        public Setup setAppVersion(String version) {
            this.version = version;
            return this;
        }

        public Setup setInfoProvider(UploadInfoProvider info) {
            this.info = info;
            return this;
        }

        public void init() {
            application = app;
            appId = id;
            hostProvider = provider;
            logPath = path;
            appVersion = version;
            infoProvider = info;
        }
    }

    public static class UploadRequest {
        private final String key;

        UploadRequest(String key) {
            this.key = key;
        }

        public Builder builder() {
            return new Builder(key);
        }
    }

    public static class Builder {
        private final String key;
        private String date;
        private String uuid;
        private boolean wifiOnly;
        private UploadListener callback;

        Builder(String key) {
            this.key = key;
            this.uuid = key;
        }

        /**
         * Day of the logs, yyyy-MM-dd.
         */
        public Builder setDate(String date) {
            this.date = date;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public Builder setCallback(UploadListener callback) {
            this.callback = callback;
            return this;
        }

        public void upload() {
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "XlogUpload#upload", () -> doUpload(this));
        }
    }

    private static void doUpload(Builder request) {
        UploadListener listener = request.callback;
        Map<String, String> extra = new HashMap<>();
        extra.put("uuid", request.uuid);
        extra.put("date", request.date);
        Map<String, String> result = new HashMap<>();
        if (listener != null) {
            listener.onStart();
        }
        boolean success = false;
        File archive = null;
        try {
            if (application == null || hostProvider == null || logPath == null) {
                throw new IllegalStateException("XlogUpload not set up");
            }
            if (request.wifiOnly && !NetworkUtils.isWifi(application)) {
                throw new IllegalStateException("not on wifi");
            }
            List<File> files = logFiles(request.date);
            extra.put("file_count", String.valueOf(files.size()));
            if (files.isEmpty()) {
                throw new IllegalStateException("no log of " + request.date);
            }
            archive = new File(application.getCacheDir(), "xlog_" + request.key + ".zip");
            zip(files, archive);
            long total = archive.length();
            if (listener != null) {
                listener.onProgress(0, total);
            }
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("app_id", String.valueOf(appId))
                    .addFormDataPart("uuid", request.uuid)
                    .addFormDataPart("date", request.date)
                    .addFormDataPart("app_version", appVersion == null ? "" : appVersion);
            Request.Builder http = new Request.Builder();
            if (infoProvider != null) {
                body.addFormDataPart("user_id", nonNull(infoProvider.getUserId()))
                        .addFormDataPart("pddid", nonNull(infoProvider.getAppId()))
                        .addFormDataPart("time", String.valueOf(infoProvider.getCurrentTime()))
                        .addFormDataPart("extra", nonNull(infoProvider.getExtraInfo()));
                Pair<String, String> auth = infoProvider.getAuthHeader();
                if (auth != null && auth.first != null && auth.second != null) {
                    http.header(auth.first, auth.second);
                }
            }
            String name = infoProvider != null ? infoProvider.convert(archive.getName()) : archive.getName();
            body.addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/zip"), archive));
            http.url("https://" + hostProvider.getFileHost() + "/api/xlog/upload").post(body.build());
            try (Response response = client.newCall(http.build()).execute()) {
                String text = response.body() != null ? response.body().string() : "";
                result.put("code", String.valueOf(response.code()));
                if (text.startsWith("{")) {
                    JSONObject json = new JSONObject(text);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        result.put(k, String.valueOf(json.opt(k)));
                    }
                }
                success = response.isSuccessful();
            }
            if (listener != null) {
                listener.onProgress(total, total);
            }
        } catch (Exception e) {
            PLog.e(TAG, "upload %s failed: %s", request.uuid, e);
            result.put("error", String.valueOf(e.getMessage()));
        } finally {
            if (archive != null) {
                archive.delete();
            }
        }
        if (listener != null) {
            listener.onEnd(success, result, extra);
        }
    }

    /**
     * Log files of the day: names holding the date as yyyyMMdd or yyyy-MM-dd.
     */
    private static List<File> logFiles(String date) {
        List<File> found = new ArrayList<>();
        File[] files = new File(logPath).listFiles();
        if (files == null || date == null) {
            return found;
        }
        String compact = date.replace("-", "");
        for (File file : files) {
            if (file.isFile() && (file.getName().contains(compact) || file.getName().contains(date))) {
                found.add(file);
            }
        }
        return found;
    }

    private static void zip(List<File> files, File archive) throws Exception {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
