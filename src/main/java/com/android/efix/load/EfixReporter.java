/*
 * Builds JSON reports of patch-loading events and posts them over HTTP from a background executor.
 * Each static report method logs the event; the sampled ones go on only if the last sample call
 * hit, while the NoSample ones always go on. The event is wrapped in a ReportTask and handed to
 * ThreadExecutor. A task's run builds tag, extra and long-value JSON objects, merges them with
 * patch info from AdapterHolder into one payload and posts it, under a per-process request cap.
 * sample sets the mode, patch version and sampled state shared by all tasks, and must run before
 * any sampled event can be sent.
 */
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

class EfixReporter {
    /**
     * Set outside this class; reportEvent and reportEventNoSample subtract it from elapsedRealtime
     * to get cost_time, so it must come from the same clock.
     */
    public static long startTime;
    private static String mode = "0";
    /**
     * Counts post attempts from all tasks and is never reset, so once it passes 20 no further
     * reports leave this process.
     */
    private static int netRequestCount;
    /**
     * False until a sample call hits; gates reportEvent, reportEventTagged and reportEventMaps.
     */
    private static boolean sampled;
    private static String patchVersion = "0";
    /**
     * Cached by getPid and fetched again while it is still empty.
     */
    private static String pid;

    private static class ReportTask implements Runnable {
        private final String eventName;
        private final Map<String, String> tags;
        private final Map<String, Long> values;

        /**
         * Sends no tag map; cost_time is the only long value.
         */
        ReportTask(String eventName, long costTime) {
            this(eventName, null, null, costTime);
        }

        /**
         * A tag map exists only when the key tagKey is non-empty; its value may be null. cost_time
         * is always set to costTime.
         */
        ReportTask(String eventName, String tagKey, String tagValue, long costTime) {
            Map tagMap = TextUtils.isEmpty(tagKey) ? null : new HashMap();
            if (tagMap != null) {
                tagMap.put(tagKey, tagValue);
            }
            this.values = new HashMap();
            this.values.put("cost_time", Long.valueOf(costTime));
            this.eventName = eventName;
            this.tags = tagMap;
        }

        /**
         * Either map may be null, and reportJson then skips it.
         */
        ReportTask(String eventName, Map<String, String> tags, Map<String, Long> values) {
            this.eventName = eventName;
            this.tags = tags;
            this.values = values;
        }

        @Override
        public void run() {
            reportJson(this.eventName, this.tags, this.values);
        }

        /**
         * Caller tags go into extras; the tags object holds only fixed device and build fields.
         * Each long becomes an object with a one-element values array, so cost_time 12 becomes
         * values [12], and null longs are dropped. If anything throws, the error is logged and
         * nothing is posted.
         */
        private void reportJson(String eventName, Map<String, String> tags, Map<String, Long> values) {
            try {
                JSONObject tagsJson = new JSONObject();
                tagsJson.put("custom_event", eventName);
                tagsJson.put("custom_patch_version", patchVersion);
                tagsJson.put("pid", getPid());
                tagsJson.put("internalNo", String.valueOf(AppBuildConfig.buildTimestamp));
                tagsJson.put("custom_device", Build.BRAND);
                tagsJson.put("model", Build.MODEL);
                tagsJson.put("custom_os_v", SdkInfo.SDK_VERSION);
                tagsJson.put("process", EfixUtils.processName);
                JSONObject extrasJson = new JSONObject();
                extrasJson.put("mode", mode);
                // Local device time in the default locale, sent alongside the epoch millis that
                // buildParams adds.
                extrasJson.put("biz_svr_timestamp",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                .format(new Date(System.currentTimeMillis())));
                // A caller tag with the key mode or biz_svr_timestamp overwrites the value just
                // set.
                if (tags != null) {
                    for (String key : tags.keySet()) {
                        extrasJson.put(key, tags.get(key));
                    }
                }
                JSONObject lvaluesJson = new JSONObject();
                if (values != null) {
                    for (String key : values.keySet()) {
                        Long value = values.get(key);
                        if (value == null) {
                            continue;
                        }
                        lvaluesJson.put(key, new JSONObject().put("values", new JSONArray().put(value.longValue())));
                    }
                }
                postJson(buildParams(tagsJson, extrasJson, lvaluesJson));
            } catch (Exception e) {
                EfixLog.logErrorFormat("EfixReporter", "report exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
            }
        }

        /**
         * Puts the three objects into a single datas entry and leaves out any that are empty. If
         * something throws partway, the error is logged and the partly filled params are still
         * returned and posted.
         */
        private String buildParams(JSONObject tagsJson, JSONObject extrasJson, JSONObject lvaluesJson) {
            JSONObject params = new JSONObject();
            try {
                PatchInfo patchInfo = AdapterHolder.getPatchInfo();
                params.put("version", patchInfo.getMode());
                long currentTimeMillis = System.currentTimeMillis();
                params.put("report_time_ms", currentTimeMillis);
                int randNum = new Random().nextInt(1000000);
                params.put("rand_num", randNum);
                // Example: time 1000 and random 42 give the bytes of "1000-42", whose CRC32 is
                // sent next to both inputs.
                byte[] bytes = (currentTimeMillis + "-" + randNum).getBytes();
                CRC32 crc32 = new CRC32();
                crc32.update(bytes);
                params.put("crc32", crc32.getValue());
                params.put("biz_side", patchInfo.getChannel().label);
                params.put("app", String.valueOf(patchInfo.getChannel().code));
                params.put("level", 2);
                JSONObject data = new JSONObject();
                data.put("category", 4);
                data.put("type", 400);
                data.put("id_raw_value", String.valueOf(patchInfo.getLoadTime()));
                data.put("api_ratio", 1);
                data.put("timestamp", currentTimeMillis);
                if (tagsJson != null && tagsJson.length() > 0) {
                    data.put("tags", tagsJson);
                }
                if (lvaluesJson != null && lvaluesJson.length() > 0) {
                    data.put("lvalues", lvaluesJson);
                }
                if (extrasJson != null && extrasJson.length() > 0) {
                    data.put("extras", extrasJson);
                }
                params.put("datas", new JSONArray().put(data));
            } catch (Exception e) {
                EfixLog.logErrorFormat("EfixReporter", "generateParams exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
            }
            return params.toString();
        }

        /**
         * Posts synchronously on the executor thread with 5000 ms connect and read timeouts; a
         * non-200 code is only logged and never retried.
         */
        private void postJson(String json) {
            // At most 20 requests are sent per process
            ++netRequestCount;
            // The counter is raised before the check, so the 21st call and every later one return
            // here without a request.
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
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.connect();
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(json.getBytes());
                // Blocks until the server replies, bounded by the read timeout.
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
                // Runs after disconnect on both the success and the error path; errors from flush
                // or close are logged only.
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
     * perMille = 50 samples about 5% of calls. Every call redraws and can turn
     * sampling off. mode and patchVersion change only on a hit and otherwise keep their earlier
     * values ("0" at first).
     */
    static void sample(int perMille, int loadMode, long version) {
        boolean hit = false;
        // nextInt(1000) yields 0 to 999, so a perMille of 1000 or more always hits and 0 or less
        // never does.
        if (new Random().nextInt(1000) < perMille) {
            hit = true;
        }
        sampled = hit;
        if (hit) {
            mode = String.valueOf(loadMode);
            patchVersion = String.valueOf(version);
        }
    }

    static void reportEvent(String eventName) {
        EfixLog.logInfoFormat("EfixReporter", "report event: %s.", eventName);
        if (sampled) {
            // cost_time here is the time since startTime, not a value from the caller.
            enqueue(new ReportTask(eventName, SystemClock.elapsedRealtime() - startTime));
        }
    }

    static void reportEventTagged(String eventName, String tagKey, String tagValue, long costTime) {
        EfixLog.logInfoFormat("EfixReporter", "report event: %s, %s, %s.", eventName, tagKey, tagValue);
        if (sampled) {
            enqueue(new ReportTask(eventName, tagKey, tagValue, costTime));
        }
    }

    static void reportEventMaps(String eventName, Map<String, String> tags, Map<String, Long> values) {
        EfixLog.logInfoFormat("EfixReporter", "report event: %s, %s, %s.", eventName, tags, values);
        if (sampled) {
            enqueue(new ReportTask(eventName, tags, values));
        }
    }

    /**
     * Unlike reportEvent, this sends even when sampling missed, so mode and patch version can
     * still be the initial "0".
     */
    static void reportEventNoSample(String eventName) {
        long elapsedRealtime = SystemClock.elapsedRealtime() - startTime;
        EfixLog.logInfoFormat("EfixReporter", "reportNoSample event: %s.", eventName);
        enqueue(new ReportTask(eventName, elapsedRealtime));
    }

    static void reportEventNoSampleTagged(String eventName, String tagKey, String tagValue, long costTime) {
        EfixLog.logInfoFormat("EfixReporter", "reportNoSample event: %s, %s, %s, %s.", eventName, tagKey, tagValue, Long.valueOf(costTime));
        enqueue(new ReportTask(eventName, tagKey, tagValue, costTime));
    }

    private static void enqueue(ReportTask reportTask) {
        ThreadExecutor.post(reportTask);
    }

    /**
     * Asks the adapter again while the cached value is empty, and returns "" instead of null when
     * the adapter has none.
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
