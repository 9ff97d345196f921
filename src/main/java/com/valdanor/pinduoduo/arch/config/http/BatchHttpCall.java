/*
 * Fetches the experiment payload with a plain HttpURLConnection POST, as the alternative HttpCall
 * that ConfigHttpSwitch can return. enqueue opens the connection, copies the provider's common
 * headers and writes the JSON from buildRequestBody. On status 200 it parses the body with Gson
 * into an ExpResponse. All of this runs on the calling thread, so the callback fires before
 * enqueue returns. The connection is kept in a field so that cancel, called from another thread,
 * can disconnect it while the request is running.
 */
package com.valdanor.pinduoduo.arch.config.http;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.RomConfigUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.core.app.runtime.AppRuntime;
import xmg.mobilebase.core.app.runtime.RuntimeInfo;

public class BatchHttpCall implements HttpCall<ABExpWorker.ExpResponse> {
    private static final String TAG = "PinRC.AbExpSystemCall";
    List<String> forceUpdateKeys;
    Supplier<String> appKeySupplier;
    /**
     * Set by enqueue and read by cancel; it stays null until enqueue opens a connection, and until
     * then cancel does nothing.
     */
    HttpURLConnection connection;
    long expVersion;
    boolean skipConfigVersion;
    long configVersion;
    ConfigEngine.ConfigStores abExpStore;

    public BatchHttpCall(Supplier<String> appKeySupplier, List<String> forceUpdateKeys, long expVersion, boolean skipConfigVersion, long configVersion, ConfigEngine.ConfigStores abExpStore) {
        this.appKeySupplier = appKeySupplier;
        this.forceUpdateKeys = forceUpdateKeys;
        this.expVersion = expVersion;
        this.skipConfigVersion = skipConfigVersion;
        this.configVersion = configVersion;
        this.abExpStore = abExpStore;
    }

    @Override
    public void enqueue(HttpCallback<ABExpWorker.ExpResponse> callback) {
        OutputStream os = null;
        try {
            URL url = new URL("https://meta.mall.example/api/app/v2/experiment");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each fail after 5000 ms, and the timeout lands in the catch block
            // as onFailure.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            Map<String, String> headersMap = RemoteConfig.getRcProvider().getSystemCallCommonHeader();
            if (headersMap != null && !headersMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                    // Entries with a null name or value are skipped; a null name would make
                    // setRequestProperty throw and abort the whole request.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                Logger2.info(TAG, "add common header size: %s", headersMap.size());
            }
            connection.connect();
            os = connection.getOutputStream();
            // The body is encoded with the platform default charset, which on Android is UTF-8 and
            // so matches the Content-Type header.
            os.write(buildRequestBody().getBytes());
            int code = connection.getResponseCode();
            Logger2.info(TAG, "response code %s", code);
            // Only exactly 200 counts as success; any other status, such as 204 or 500, is
            // reported as a failure carrying the code.
            if (code == 200) {
                InputStream is = connection.getInputStream();
                byte[] disguisedResponseBody = MUtils.readBytesBuffered(is);
                // A null result from readBytesBuffered is treated as a failure even though the
                // status was 200.
                if (disguisedResponseBody == null) {
                    callback.onFailure(new IOException("response code is 200, but responseBody is null"));
                    return;
                }
                String responseStr = new String(disguisedResponseBody);
                ABExpWorker.ExpResponse expResponse = GsonUtil.fromJson(responseStr, ABExpWorker.ExpResponse.class);
                // The raw text is kept as rawResponse next to the parsed object, and errorBody
                // stays null because only the 200 path reaches here.
                HttpResponse<ABExpWorker.ExpResponse> httpResponse = new HttpResponse<ABExpWorker.ExpResponse>(expResponse, true, responseStr, null);
                callback.onSuccess(httpResponse);
            } else {
                callback.onFailure(new IOException("response code is " + code));
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL, a timeout or a parse error, is reduced to an
            // IOException that keeps only its message; the full stack trace goes only to the log.
            Logger2.error(TAG, "exception", e);
            callback.onFailure(new IOException(e.getMessage()));
        } finally {
            // Cleanup errors are only logged, so they never replace the result already passed to
            // the callback.
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e1) {
                Logger2.error(TAG, "close stream error!", e1);
            }
        }
    }

    @Override
    public void cancel() {
        // Disconnecting the shared field stops a request that enqueue may still be running on
        // another thread.
        if (connection != null) {
            connection.disconnect();
            Logger2.info(TAG, "cancel connect");
        }
    }

    /**
     * Builds the JSON request body from build, device, runtime and provider data. Any exception
     * stops filling the object and is only logged, so the server then receives the fields put
     * before the failure rather than nothing.
     */
    private String buildRequestBody() {
        JSONObject jsonBody = new JSONObject();
        try {
            RuntimeInfo runtimeInfo = AppRuntime.getInfo();
            jsonBody.put("version", AppBuildConfig.getVersionCode());
            jsonBody.put("brand", Build.BRAND);
            jsonBody.put("model", Build.MODEL);
            jsonBody.put("platform", "Android");
            jsonBody.put("os_version", Build.VERSION.RELEASE);
            jsonBody.put("os_version_code", String.valueOf(Build.VERSION.SDK_INT));
            String appid = PddActivityThread.currentApplication().getApplicationContext().getPackageName();
            jsonBody.put("appid", appid);
            jsonBody.put("device_id", runtimeInfo.getDeviceId());
            jsonBody.put("build_no", runtimeInfo.getBuildNo());
            jsonBody.put("version", runtimeInfo.getVersion());
            jsonBody.put("sub_type", runtimeInfo.getSubType());
            jsonBody.put("internal_no", runtimeInfo.getInternalNo());
            jsonBody.put("operator", runtimeInfo.getOperator());
            jsonBody.put("network", runtimeInfo.getNetwork());
            jsonBody.put("app_key", appKeySupplier.get());
            jsonBody.put("exp_ver", expVersion);
            jsonBody.put("support_encrypt", true);
            jsonBody.put("apk_arch", RemoteConfig.getRcProvider().getAppArch());
            jsonBody.put("runtime_arch", RemoteConfig.getRcProvider().getRunTimeArch());
            jsonBody.put("channel", RemoteConfig.getRcProvider().getChannel());
            // cfg_ver is left out when the caller asks to skip it or the version is 0. For
            // example, skipConfigVersion=false with configVersion=42 sends cfg_ver 42, while
            // configVersion=0 sends no cfg_ver.
            if (!skipConfigVersion && configVersion != 0) {
                jsonBody.put("cfg_ver", configVersion);
            }
            // An empty digest is sent when the update flag is set or the new experiment store
            // holds no data. Otherwise the stored exp_ab_digest is sent.
            boolean shouldDigestBeEmpty = Initializer.getMyMMKV().getBoolean("ab_exp_update_flag", false) || !abExpStore.getAbExpNewStore().hasDataFile();
            // This local is only used by the log line below, so it stays empty on the empty-digest
            // path.
            String digest = "";
            if (shouldDigestBeEmpty) {
                jsonBody.put("digest", "");
            } else {
                digest = Initializer.getMyMMKV().get("exp_ab_digest", "");
                jsonBody.put("digest", digest);
            }
            Logger2.info(TAG, "ABExpWorker newBuildCall. exp_ver: %s; digest: %s", expVersion, digest);
            // force_update_keys is added only for a non-empty list; a null or empty list leaves
            // the field out rather than sending an empty array.
            if (forceUpdateKeys != null && forceUpdateKeys.size() > 0) {
                JSONArray forceUpdateKeysJson = new JSONArray();
                for (String forceUpdateKey : forceUpdateKeys) {
                    forceUpdateKeysJson.put(forceUpdateKey);
                }
                jsonBody.put("force_update_keys", forceUpdateKeysJson);
            }
            Map<String, String> deviceInfo = RomConfigUtils.getDeviceInfo();
            // Device info entries become top-level fields, so a key equal to one set above
            // replaces that value, and the extra-info map below can in turn replace these.
            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                if (entry == null) {
                    continue;
                }
                jsonBody.put(entry.getKey(), entry.getValue());
            }
            Map<String, String> extraInfoMap = RemoteConfig.getRcProvider().getRequestExtraInfo();
            if (extraInfoMap != null && !extraInfoMap.isEmpty()) {
                Logger2.info(TAG, "setExtraInfo mapInfo: %s", extraInfoMap);
                for (Map.Entry<String, String> entry : extraInfoMap.entrySet()) {
                    String key = entry.getKey();
                    // Entries with a null or empty key are skipped; a null key would make
                    // JSONObject.put throw and cut off the rest of the body.
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    jsonBody.put(key, entry.getValue());
                }
            }

        } catch (Exception e) {
            Logger2.error(TAG, "generate api body error!", e);
        }
        return jsonBody.toString();
    }
}
