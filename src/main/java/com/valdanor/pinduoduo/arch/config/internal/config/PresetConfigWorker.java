/*
 * Seeds the remote config from assets bundled with the app the first time a new app version runs.
 * accept compares the current version name with the one saved in the common pairs and, if they
 * differ and NativeHelper allows it, runs tryUpdateFromAssets. That method reads a small meta
 * asset first and opens the full config asset only when the meta is newer than what is stored. It
 * hands the payload to the shared ConfigWorker. It then saves the version name, so the bundled
 * assets are checked once per app version.
 */
package com.valdanor.pinduoduo.arch.config.internal.config;

import android.content.res.AssetManager;

import b.n;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.ITrigger;
import com.valdanor.pinduoduo.arch.config.internal.pair.CommonPairs;
import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.NativeHelper;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PresetConfigWorker implements CommonConstants, Consumer<ITrigger> {


    private static final String CONFIG_PATH = "preset_config/config.json";
    private static final String CONFIG_PATH_TEST = "preset_config_test/config.json";
    private static final String CONFIG_META_PATH = "preset_config/config_meta.json";
    private static final String CONFIG_META_PATH_TEST = "preset_config_test/config_meta.json";
    /**
     * Key in the common pairs for the app version name whose bundled assets were last processed.
     */
    private static final String KEY_APP_VER = "last_app_version";

    private final ConfigWorker worker;


    private Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger("RemoteConfig.AppVersionWorker");

    /**
     * Instantiates a new Preset config worker.
     *
     * @param worker the worker
     */
    public PresetConfigWorker(ConfigWorker worker) {
        this.worker = worker;
    }

    @Override
    public void accept(ITrigger trigger) {
        AppTools appTools = Foundation.instance().appTools();
        String lastVer = trigger.context().common().get(KEY_APP_VER);
        if (!appTools.versionName().equals(lastVer)) {
            // If this check fails, the version is not saved, so the next trigger will check again.
            if (NativeHelper.useFul()) {
                tryUpdateFromAssets(trigger, appTools);
            }
        }
    }

    private void tryUpdateFromAssets(ITrigger trigger, AppTools appTools) {
        AssetManager assets = Foundation.instance().app().getAssets();
        InputStream inputStream = null;
        try {
            // Non-production environments read the test copies of both assets.
            String metaPath = !Foundation.instance().environment().isProd() ? CONFIG_META_PATH_TEST : CONFIG_META_PATH;
            inputStream = assets.open(metaPath, AssetManager.ACCESS_BUFFER);
            PresetConfigMeta meta = ((Gson) Foundation.instance().resourceSupplier().safeGson().get())
                    .fromJson(new InputStreamReader(inputStream), PresetConfigMeta.class);
            logger.i("Load preset config meta: %s", meta);
            boolean throwAway = meta != null;
            if (throwAway) {
                CommonPairs commonPairs = trigger.context().common();
                // A missing header version counts as 0, so any meta with a positive cvv passes the
                // first test.
                long lastCVV = commonPairs.get("config_header_ver", (long) 0);
                // The bundled config must be strictly newer: stored cvv 5 with meta cvv 7 goes on,
                // but meta cvv 5 stops here.
                throwAway = meta.cvv > lastCVV;
                if (throwAway) {
                    String lastCV = commonPairs.get("local_cv");
                    // A null cv, or one equal to the stored local_cv, skips the write even when
                    // cvv is newer.
                    throwAway = meta.cv != null && !meta.cv.equals(lastCV);
                    if (throwAway) {
                        String configPath = !Foundation.instance().environment().isProd() ? CONFIG_PATH_TEST : CONFIG_PATH;
                        // The meta stream is closed before the variable is reused, so only one
                        // stream is open at a time.
                        IOUtils.closeQuietly(inputStream);
                        inputStream = assets.open(configPath, AssetManager.ACCESS_UNKNOWN);
                        // The bytes produced from the config asset stream are written along with
                        // meta's cv and cvv, marked by the leading false argument.
                        byte[] payload = n.a(n.a(inputStream)).t();
                        worker.writeStaticConfig(false, payload, meta.cv, meta.cvv);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures are logged and not rethrown, so the steps below still run.
            logger.e(e, "process static config failed");
        }
        IOUtils.closeQuietly(inputStream);
        // Saved whether or not the write happened or failed, so the same version is not retried.
        trigger.context().common().put(KEY_APP_VER, appTools.versionName());
    }

    /**
     * The type Preset config meta.
     */
    public static class PresetConfigMeta {
        @SerializedName("cvv")
        public long cvv;
        @SerializedName("cv")
        public String cv;

        @Override
        public String toString() {
            return "PresetConfigMeta{" +
                    "cvv=" + cvv +
                    ", cv='" + cv + '\'' +
                    '}';
        }
    }
}
