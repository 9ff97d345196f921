package com.android.efix.load;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.AdapterHolder;
import com.android.efix.EfixLog;
import com.android.efix.PatchInfo;
import com.android.efix.SdkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON events and posts them over HttpURLConnection on ThreadExecutor. A task reads mode,
 * patchVersion and pid when it runs, not when it is queued, so a later sample() call changes
 * queued events.
 */
class EfixReporter {
    public static long startTime;
    private static String mode = "0";
    private static int netRequestCount;
    private static boolean sampled;
    private static String patchVersion = "0";
    private static String pid;

    private static class ReportTask implements Runnable {
        private final String eventName;
        private final Map<String, String> tags;
        private final Map<String, Long> values;

        ReportTask(String str, long j) {
            this(str, null, null, j);
        }

        /**
         * A tag map exists only when the key str2 is non-empty; its value may be null. cost_time
         * is always set to j.
         */
        ReportTask(String str, String str2, String str3, long j) {
            Map hashMap = TextUtils.isEmpty(str2) ? null : new HashMap();
            if (hashMap != null) {
                hashMap.put(str2, str3);
            }
            this.values = new HashMap();
            this.values.put("cost_time", Long.valueOf(j));
            this.eventName = str;
            this.tags = hashMap;
        }

        /**
         * The maps are stored by reference, so changes the caller makes before run() are included.
         */
        ReportTask(String str, Map<String, String> map, Map<String, Long> map2) {
            this.eventName = str;
            this.tags = map;
            this.values = map2;
        }

        @Override
        public void run() {
            reportJson(this.eventName, this.tags, this.values);
        }

        private void reportJson(String str, Map<String, String> map, Map<String, Long> map2) {
            try {
                JSONObject jSONObject = new JSONObject();
                // Caller tags go into extras after mode and biz_svr_timestamp, so a caller key
                // with either name overrides them.
                jSONObject.put("custom_event", str);
                jSONObject.put("custom_patch_version", patchVersion);
                jSONObject.put("pid", getPid());
                jSONObject.put("internalNo", String.valueOf(AppBuildConfig.buildTimestamp));
                jSONObject.put("custom_device", Build.BRAND);
                jSONObject.put("model", Build.MODEL);
                jSONObject.put("custom_os_v", SdkInfo.SDK_VERSION);
                jSONObject.put("process", EfixUtils.processName);
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("mode", mode);
                // Formatted with the default locale and the device time zone.
                jSONObject2.put("biz_svr_timestamp",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                .format(new Date(System.currentTimeMillis())));
                if (map != null) {
                    for (String key : map.keySet()) {
                        jSONObject2.put(key, map.get(key));
                    }
                }
                JSONObject jSONObject3 = new JSONObject();
                if (map2 != null) {
                    for (String key : map2.keySet()) {
                        Long value = map2.get(key);
                        // Null values are skipped. Each value is wrapped as {"values":[n]}, e.g.
                        // cost_time 12 becomes {"cost_time":{"values":[12]}}.
                        if (value == null) {
                            continue;
                        }
                        jSONObject3.put(key, new JSONObject().put("values", new JSONArray().put(value.longValue())));
                    }
                }
                postJson(buildParams(jSONObject, jSONObject2, jSONObject3));
            } catch (Exception e) {
                EfixLog.logErrorFormat("EfixReporter", "report exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
            }
        }

        /**
         * On an exception the partly filled object is still returned and posted. Empty tags,
         * lvalues or extras are left out.
         */
        private String buildParams(JSONObject jSONObject, JSONObject jSONObject2, JSONObject jSONObject3) {
            JSONObject jSONObject4 = new JSONObject();
            try {
                PatchInfo patchInfo = AdapterHolder.getPatchInfo();
                jSONObject4.put("version", patchInfo.getMode());
                long currentTimeMillis = System.currentTimeMillis();
                jSONObject4.put("report_time_ms", currentTimeMillis);
                int nextInt = new Random().nextInt(1000000);
                jSONObject4.put("rand_num", nextInt);
                // The checksum covers "<ms>-<rand>", e.g. time 5 and rand 42 hash the string
                // "5-42". The same values are sent next to it.
                byte[] bytes = (currentTimeMillis + "-" + nextInt).getBytes();
                CRC32 crc32 = new CRC32();
                crc32.update(bytes);
                jSONObject4.put("crc32", crc32.getValue());
                jSONObject4.put("biz_side", patchInfo.getChannel().label);
                jSONObject4.put("app", String.valueOf(patchInfo.getChannel().code));
                jSONObject4.put("level", 2);
                JSONObject jSONObject5 = new JSONObject();
                jSONObject5.put("category", 4);
                jSONObject5.put("type", 400);
                jSONObject5.put("id_raw_value", String.valueOf(patchInfo.getLoadTime()));
                jSONObject5.put("api_ratio", 1);
                jSONObject5.put("timestamp", currentTimeMillis);
                if (jSONObject != null && jSONObject.length() > 0) {
                    jSONObject5.put("tags", jSONObject);
                }
                if (jSONObject3 != null && jSONObject3.length() > 0) {
                    jSONObject5.put("lvalues", jSONObject3);
                }
                if (jSONObject2 != null && jSONObject2.length() > 0) {
                    jSONObject5.put("extras", jSONObject2);
                }
                jSONObject4.put("datas", new JSONArray().put(jSONObject5));
            } catch (Exception e) {
                EfixLog.logErrorFormat("EfixReporter", "generateParams exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
            }
            return jSONObject4.toString();
        }

        private void postJson(String str) {
            // At most 20 requests are sent per process
            ++netRequestCount;
            if (netRequestCount > 20) {
                EfixLog.logInfo("EfixReporter", "net req limit!");
                return;
            }
            OutputStream outputStream = null;
            HttpURLConnection httpURLConnection = null;
            int responseCode;
            try {
                httpURLConnection = (HttpURLConnection) new URL("https://apm-a.example/api/pmm/defined").openConnection();
                httpURLConnection.setRequestMethod("POST");
                // Each of connect and read may take up to 5 s, on the executor thread.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.connect();
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(str.getBytes());
                responseCode = httpURLConnection.getResponseCode();
                if (responseCode != 200) {
                    EfixLog.logError("EfixReporter", "request network error! code: " + responseCode);
                }
                httpURLConnection.disconnect();
                if (responseCode == 200) {
                    EfixLog.logInfo("EfixReporter", "request suc.");
                }
            } catch (Throwable th) {
                EfixLog.logErrorFormat("EfixReporter", "request exception: %s, %s", th.getMessage(), Log.getStackTraceString(th));
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        EfixLog.logErrorFormat("EfixReporter", "request close stream exception: %s", Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    /**
     * i is per mille, so i = 50 samples about 5% of calls. Every call redraws and can turn
     * sampling off. mode and patchVersion change only on a hit and otherwise keep their earlier
     * values ("0" at first).
     */
    static void sample(int i, int i2, long j) {
        boolean z = false;
        if (new Random().nextInt(1000) < i) {
            z = true;
        }
        sampled = z;
        if (z) {
            mode = String.valueOf(i2);
            patchVersion = String.valueOf(j);
        }
    }

    /**
     * cost_time is the time since startTime. The event is dropped unless sampled.
     */
    static void reportEvent(String str) {
        EfixLog.logInfoFormat("EfixReporter", "report event: %s.", str);
        if (sampled) {
            enqueue(new ReportTask(str, SystemClock.elapsedRealtime() - startTime));
        }
    }

    static void reportEventTagged(String str, String str2, String str3, long j) {
        EfixLog.logInfoFormat("EfixReporter", "report event: %s, %s, %s.", str, str2, str3);
        if (sampled) {
            enqueue(new ReportTask(str, str2, str3, j));
        }
    }

    static void reportEventMaps(String str, Map<String, String> map, Map<String, Long> map2) {
        EfixLog.logInfoFormat("EfixReporter", "report event: %s, %s, %s.", str, map, map2);
        if (sampled) {
            enqueue(new ReportTask(str, map, map2));
        }
    }

    /**
     * Sent regardless of sampling, so mode and patchVersion may still be "0".
     */
    static void reportEventNoSample(String str) {
        long elapsedRealtime = SystemClock.elapsedRealtime() - startTime;
        EfixLog.logInfoFormat("EfixReporter", "reportNoSample event: %s.", str);
        enqueue(new ReportTask(str, elapsedRealtime));
    }

    static void reportEventNoSampleTagged(String str, String str2, String str3, long j) {
        EfixLog.logInfoFormat("EfixReporter", "reportNoSample event: %s, %s, %s, %s.", str, str2, str3, Long.valueOf(j));
        enqueue(new ReportTask(str, str2, str3, j));
    }

    private static void enqueue(ReportTask reportTask) {
        ThreadExecutor.post(reportTask);
    }

    /**
     * A null from the adapter becomes "", and the empty value causes a fresh lookup on the next
     * call.
     */
    private static String getPid() {
        if (TextUtils.isEmpty(pid)) {
            pid = AdapterHolder.getAdapter().getPid();
        }
        if (pid == null) {
            pid = "";
        }
        return pid;
    }
}
