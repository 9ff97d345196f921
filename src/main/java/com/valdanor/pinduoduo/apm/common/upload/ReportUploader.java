/*
 * Sends APM reports to the server as an HttpURLConnection POST, either as encrypted text
 * (quickReport) or as raw JSON (uploadJson, which reportUpdate also uses). Both paths first check
 * a back-off map keyed by host and path and kept in the default preferences. A 512 reply carries
 * reject windows, which updateRejectHosts turns into absolute retry times, and getRetryTime holds
 * uploads back until those times pass. When the environment enables the check, both paths also
 * switch https to http for 24 hours after a stack shows a certificate-extension parse failure; a
 * static flag plus a preference timestamp track this. The network calls block the calling thread.
 */
package com.valdanor.pinduoduo.apm.common.upload;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.interfaces.Listener;
import com.valdanor.pinduoduo.apm.common.protocol.BaseReportInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ReportType2;
import com.valdanor.pinduoduo.apm.common.protocol.UpdateRequest;
import com.valdanor.pinduoduo.apm.common.utils.CryptoUtil;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUploader {
    /**
     * Upper bound on a reject window, in seconds: 7 × 24 × 60 × 60 = 604,800, one week.
     */
    public static long maxRejectTime = 7 * 24 * 60 * 60L;
    /**
     * Caches within the process that an SSL parse error is known; once set, it stays true until
     * the process restarts.
     */
    private static volatile boolean sslParseErrorHappened = false;

    /**
     * Encrypts the whole report, reads its id and user agent, then POSTs it. The listener gets
     * onComplete for 200 or 512, onError with the code and error body otherwise, and onError(-1,
     * stack trace) if anything throws. It returns silently, without calling the listener, when
     * encryption yields nothing or the back-off has not expired.
     */
    public static void quickReport(JSONObject jsonObject, Listener listener, boolean useCmt) {
        ApmEnvironment environment = ApmContext.getInstance().getConfig();

        String contentId = "";
        String userAgent = "";
        String internalNo = "";
        String content = "";
        try {
            // An OutOfMemoryError while serializing or encrypting leaves content empty, and the
            // next check turns that into an early return.
            content = CryptoUtil.encrypt(jsonObject.toString());
        } catch (OutOfMemoryError e) {
            //noop
        }

        if (TextUtils.isEmpty(content)) {
            ApmLogger.debug("Papm.Uploader.Wrapper", "block encrypt is empty error leave");
            return;
        }

        // The tail of the encrypted text is used only as a short tag in the debug log.
        String tag = SafeIndexUtils.safeSubstring(content, SafeCollections.safeLength(content) - 20);
        byte[] data = content.getBytes(Charset.forName("UTF-8"));

        try {
            // Any of these lookups can throw on a missing object; the first failure skips the
            // remaining lookups and leaves their values empty, and the upload still goes ahead.
            contentId = (String) jsonObject.getJSONObject("content").get("id");
            userAgent = jsonObject.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").optString("ua");
            internalNo = jsonObject.optJSONObject("content").optJSONObject("appBase").optString("internalNo");
        } catch (JSONException | NullPointerException e) {
            ApmLogger.debug("Papm.Uploader.Wrapper", Log.getStackTraceString(e));
        }

        ApmLogger.debug("Papm.Uploader.Wrapper", "quickReportData2Server internalNo: " + internalNo);

        // A report with no user agent of its own falls back to the environment's.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = environment.getUserAgent();
        }

        String url = environment.getReportUrl(useCmt);

        // Retry times are epoch seconds, so the millisecond clock is divided by 1000; when nothing
        // is stored the value is -1, which never blocks.
        long retryTime = getRetryTime(url);
        if (retryTime > environment.getCurrentTimeMillis() / 1000) {
            ApmLogger.debug("Papm.Uploader.Wrapper", "retry time is not yet reached, return");
            return;
        }

        try {
            // Reads the thread-stack text from this report, so a certificate parse failure in the
            // report itself can switch this upload to http.
            String threadBases = jsonObject.optJSONObject("content").optString("threadBases");
            if (checkSslParseError(threadBases)) {
                url = toHttp(url);
            }
        } catch (Exception e) {
            ApmLogger.warn("Papm.Uploader.Wrapper", "check ssl parse error failed!", e);
        }

        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            ApmLogger.debug("Papm.Uploader.Wrapper", "quickCallUpload id: " + contentId + " ,url: " + url + " ,tag: " + tag + " ,size: " + data.length);
            URL realUrl = new URL(url);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);
            connection.addRequestProperty("platform", "android");
            connection.addRequestProperty("Content-Type", "text/plain");
            connection.addRequestProperty("User-Agent", userAgent);
            connection.addRequestProperty("X-Mmr-Id", contentId);
            connection.addRequestProperty("Data-Length", String.valueOf(data.length));
            connection.connect();
            outputStream = connection.getOutputStream();
            outputStream.write(data);
            int code = connection.getResponseCode();
            // For a 200 reply getErrorStream normally returns null, which readStream turns into
            // ""; for 512 the body holds the reject-host JSON.
            String error = readStream(connection.getErrorStream());
            ApmLogger.debug("Papm.Uploader.Wrapper", "getResponseCode code: " + code);
            // 512 is treated like success: the listener completes and gets no onError, and the
            // body only updates the back-off map.
            if (code == 200 || code == 512) {
                ApmLogger.debug("Papm.Uploader.Wrapper", "quickCallUpload id: " + contentId + " success");
                if (code == 512) {
                    updateRejectHosts(error);
                }
                if (listener != null) {
                    listener.onComplete();
                }
            } else {
                ApmLogger.debug("Papm.Uploader.Wrapper", "quickCallUpload id: " + contentId + " fail");
                if (listener != null) {
                    listener.onError(code, error);
                }
            }
            connection.disconnect();

        } catch (Throwable e) {
            if (listener != null) {
                listener.onError(-1, SafeCollections.stackTraceOf(e));
            }
            ApmLogger.warn("Papm.Uploader.Wrapper", "", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drains the stream fully in 1 KB chunks and decodes it with the platform default charset. It
     * returns "" for a null stream and null if reading fails, and closes the input stream once
     * reading succeeds.
     */
    public static String readStream(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            inputStream.close();

            byte[] data = outputStream.toByteArray();
            return new String(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Posts an already serialized JSON string, unencrypted, to the URL chosen by the environment's
     * JSON report mode. Empty input, an unexpired back-off or any exception ends it quietly, and
     * the result is only logged.
     */
    public static void uploadJson(String json) {
        ApmEnvironment environment = ApmContext.getInstance().getConfig();
        if (TextUtils.isEmpty(json)) {
            ApmLogger.debug("Papm.Uploader.Wrapper", "json content is empty , return");
            return;
        }
        byte[] data = json.getBytes(Charset.forName("UTF-8"));
        String url = environment.getJsonReportUrl(environment.getJsonReportMode());
        long retryTime = getRetryTime(url);
        if (retryTime > environment.getCurrentTimeMillis() / 1000) {
            ApmLogger.debug("Papm.Uploader.Wrapper", "retry time is not yet reached, return");
            return;
        }
        // Unlike quickReport, this path has no stack text to inspect, so it only reuses an SSL
        // parse error recorded earlier.
        if (shouldUseHttp()) {
            url = toHttp(url);
        }
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            ApmLogger.debug("Papm.Uploader.Wrapper", "quickCallUpload url: " + url + " ,size: " + data.length);
            URL realUrl = new URL(url);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);
            connection.addRequestProperty("platform", "android");
            connection.addRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.addRequestProperty("User-Agent", environment.getUserAgent());
            connection.connect();
            outputStream = connection.getOutputStream();
            outputStream.write(data);
            int code = connection.getResponseCode();
            ApmLogger.debug("Papm.Uploader.Wrapper", "getResponseCode: " + code);
            if (code == 200 || code == 512) {
                ApmLogger.debug("Papm.Uploader.Wrapper", "quickCallUpload success");
                if (code == 512) {
                    // The error body is read only for 512, to refresh the back-off map.
                    updateRejectHosts(readStream(connection.getErrorStream()));
                }
            } else {
                ApmLogger.debug("Papm.Uploader.Wrapper", "quickCallUpload fail");
            }
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the stored retry time under the URL's host plus path; for example, host "h" and
     * path "/p" give the key "h/p". It returns -1 when nothing is stored, the key is absent, or
     * the JSON or URL cannot be parsed.
     */
    private static long getRetryTime(String urlString) {
        String times = SafeCollections.safeGetString(ApmContext.getInstance().getDefaultPreferences(), "reject_host_paths", "");
        if (TextUtils.isEmpty(times)) {
            return -1;
        }
        try {
            JSONObject jsonObject = new JSONObject(times);
            URL url = new URL(urlString);
            return jsonObject.optLong(url.getHost() + url.getPath(), -1);
        } catch (Throwable e) {
            ApmLogger.error("Papm.Uploader.Wrapper", "", e);
            return -1;
        }
    }


    /**
     * Expects a body such as {"reject_host_paths": {key: seconds}}. Each window is capped at
     * maxRejectTime and made absolute by adding the current time in seconds. Example: 900000 is
     * capped to 604800, and at time 1,000,000 s the stored value is 1,604,800, so getRetryTime
     * blocks that key until then.
     */
    private static void updateRejectHosts(String hosts) {
        if (TextUtils.isEmpty(hosts)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(hosts);
            jsonObject = jsonObject.optJSONObject("reject_host_paths");
            if (jsonObject == null) {
                return;
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long time = jsonObject.optLong(key);
                if (time >= maxRejectTime) {
                    time = maxRejectTime;
                }
                jsonObject.put(key, time + ApmContext.getInstance().getConfig().getCurrentTimeMillis() / 1000);
            }
            // The whole stored map is replaced, so keys missing from this reply lose their earlier
            // retry times.
            ApmContext.getInstance().getDefaultPreferences().edit().putString("reject_host_paths", jsonObject.toString()).commit();
        } catch (Throwable e) {
            ApmLogger.error("Papm.Uploader.Wrapper", "", e);

        }
    }

    /**
     * Wraps the URL, report type and parameters in an UPDATE envelope with a random id (a UUID
     * without its dashes) and sends it through uploadJson.
     */
    public static void reportUpdate(String url, ReportType2 type, Map<String, String> params) {
        UpdateRequest info = UpdateRequest.UpdateRequestBuilder.builder().url(url).type(type.name()).params(params).build();
        String temp = JsonUtils.toJson(info);
        BaseReportInfo baseReportInfo = BaseReportInfo.Builder.newBuilder()
                .setType("UPDATE")
                .setId(UUID.randomUUID().toString().replace("-", ""))
                .setPayload(temp)
                .build();
        uploadJson(JsonUtils.toJson(baseReportInfo));
    }


    private static String toHttp(String httpsUrl) {
        if (TextUtils.isEmpty(httpsUrl)) {
            return httpsUrl;
        }
        final String https = "https";
        if (!httpsUrl.startsWith(https)) {
            return httpsUrl;
        }
        return httpsUrl.replaceFirst(https, "http");
    }

    /**
     * Decides from the cached flag or a stored millisecond timestamp. A timestamp within
     * 86,400,000 ms of now also sets the flag, so later calls skip the preference read.
     */
    private static boolean shouldUseHttp() {
        ApmEnvironment environment = ApmContext.getInstance().getConfig();
        if (environment == null || !environment.isSslParseErrorCheckEnabled()) {
            ApmLogger.debug("Papm.Uploader.Wrapper", "not enable ssl parse error check.");
            return false;
        }
        if (sslParseErrorHappened) {
            ApmLogger.warn("Papm.Uploader.Wrapper", "ssl parse error happened before.");
            return true;
        }
        SharedPreferences sharedPreferences = ApmContext.getInstance().getDefaultPreferences();
        long errorTime = sharedPreferences.getLong("papm_sp_ssl_parse_error_time", -1);
        if (errorTime <= 0) {
            return false;
        }
        // 24个小时内遇到过，则使用Http上报
        boolean withInOneDay = System.currentTimeMillis() - errorTime < 1000L * 60 * 60 * 24;
        if (withInOneDay) {
            sslParseErrorHappened = true;
            ApmLogger.warn("Papm.Uploader.Wrapper", "ssl parse error happened before.");
            return true;
        }
        return false;
    }

    /**
     * 检查线程堆栈中是否出现 SSL 证书解析错误，出现时记录时间
     */
    private static boolean checkSslParseError(String threadBases) {
        ApmEnvironment environment = ApmContext.getInstance().getConfig();
        if (environment == null || !environment.isSslParseErrorCheckEnabled()) {
            ApmLogger.debug("Papm.Uploader.Wrapper", "not enable ssl parse error check.");
            return false;
        }
        boolean lastSslParseError = shouldUseHttp();
        // 最近已经遇到过ssl相关崩溃,则使用http协议上报
        if (lastSslParseError) {
            return true;
        }
        if (TextUtils.isEmpty(threadBases)) {
            return false;
        }
        boolean currentSslParseError = false;
        // Finding this frame name in the stacks records the current time, so uploads from later
        // processes also use http for the next 24 hours.
        if (threadBases.contains("CertificateExtensions.parseExtension")) {
            currentSslParseError = true;
        }
        // 有ssl解析相关崩溃
        if (currentSslParseError) {
            sslParseErrorHappened = true;
            ApmContext.getInstance().getDefaultPreferences().edit().putLong("papm_sp_ssl_parse_error_time", System.currentTimeMillis()).commit();
            ApmLogger.warn("Papm.Uploader.Wrapper", "find ssl parse error!");
            return true;

        }
        return false;
    }
}
