/*
 * Keeps the camera module's remotely tunable settings (per-device camera options, experiment and
 * optimisation rule tables, fps flags, record settings, a texture-cache business list and a gray
 * rule list) as parsed snapshots. Each setting is read once from ConfigServiceProxy under its
 * "camera.*" key in the private constructor, and camera model and fps settings fall back to a
 * bundled asset JSON when the service value is empty. Each key then gets a change listener that
 * reparses the new text and swaps the matching static field. Callers go through getInstance() and
 * the getters, which return whatever snapshot was last stored.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CommonShell;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraDynamicConfigManager {

    /**
     * All snapshots are static and shared by the single instance: the constructor writes them
     * first, and afterwards only the registered listeners replace them, each by assigning a
     * freshly built object.
     */
    private static List<String> textureCacheBusinessList;
    private static RecordConfig recordConfig;
    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CameraDynamicConfigManager instance;
    private static final String TAG = "CameraDynamicConfigManager";
    private static CameraInnerConfig cameraConfig;
    private static RemoteOptTable expConfig;
    private static OptRuleRegistry optConfig;
    private static CameraFlags fpsConfig;
    private static StringList grayConfig;

    /**
     * The first call runs the constructor, which loads every config and registers the listeners;
     * later calls skip the lock once the field is set.
     */
    public static CameraDynamicConfigManager getInstance() {
        if (instance == null) {
            synchronized (CameraDynamicConfigManager.class) {
                if (instance == null) {
                    instance = new CameraDynamicConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loading comes before registerConfigListeners(), so every field already holds an initial
     * value when the first change callback can run.
     */
    private CameraDynamicConfigManager() {
        cameraConfig = loadCameraConfig();
        expConfig = loadExpConfig();
        optConfig = loadOptConfig();
        fpsConfig = loadFpsConfig();
        recordConfig = loadRecordConfig();
        textureCacheBusinessList = loadTextureCacheConfigs();
        grayConfig = loadGrayConfig();
        registerConfigListeners();
    }

    /**
     * Unlike the other keys, this one passes a non-empty default to the service instead of falling
     * back to an asset file.
     */
    private List<String> loadTextureCacheConfigs() {
        String key = "camera.texture_cache_configs";
        // The default has the same shape the parser expects: an object whose
        // "texture_cache_business_list" array holds three business names.
        String defaultText = "{\"texture_cache_business_list\": [\"pdd_capture\", \"comment\", \"app_chat\"] }";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, defaultText);
        return parseTextureCacheList(initValue);
    }

    /**
     * Never returns null: empty input, a missing or non-array "texture_cache_business_list", or
     * malformed JSON all give an empty list, or the names read before the failure.
     */
    private List<String> parseTextureCacheList(String value) {
        List<String> textureCacheBusinessList = new ArrayList<>();
        if (TextUtils.isEmpty(value)) {
            return textureCacheBusinessList;
        }
        try {
            JSONObject object = new JSONObject(value);
            // getJSONArray throws when the key is absent or is not an array, which lands in the
            // catch below with the list still empty.
            JSONArray jsonArray = object.getJSONArray("texture_cache_business_list");
            int len = jsonArray.length();
            String business;
            for (int i = 0; i < len; i++) {
                business = jsonArray.getString(i);
                if (business != null) {
                    textureCacheBusinessList.add(business);
                }
            }
        } catch (Exception e) {
            Logger2.info(TAG, "parse config error");
        }
        return textureCacheBusinessList;
    }

    /**
     * Always returns a non-null config: service text, then the bundled asset, then a
     * default-constructed CameraInnerConfig when parsing yields nothing.
     */
    private CameraInnerConfig loadCameraConfig() {
        String key = "camera.model_configs";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, "");
        // The service value wins whenever it is non-empty; the bundled
        // "raw/camera_model_configs.json" asset is read only when the service has nothing for this
        // key.
        if (TextUtils.isEmpty(initValue)) {
            Context context = CommonShell.getInstance().getContext();
            initValue = readAssetFile(context, "raw/camera_model_configs.json");
        }
        Logger2.info(TAG, "camera config string is " + initValue);
        CameraInnerConfig mCameraConfig = parseCameraConfig(initValue);
        // parseCameraConfig returns null for empty text, malformed JSON or text without a
        // "DEFAULT" entry, so a default object is used instead.
        if (mCameraConfig == null) {
            mCameraConfig = new CameraInnerConfig();
        }
        return mCameraConfig;
    }

    /**
     * Same lookup order as loadCameraConfig, with "raw/camera_fps_configs.json" as the asset
     * fallback.
     */
    private CameraFlags loadFpsConfig() {
        String key = "camera.fps_configs";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, "");
        if (TextUtils.isEmpty(initValue)) {
            Context context = CommonShell.getInstance().getContext();
            initValue = readAssetFile(context, "raw/camera_fps_configs.json");
        }
        Logger2.info(TAG, "camera fps string is " + initValue);
        CameraFlags flag = parseFpsConfig(initValue);
        if (flag == null) {
            flag = new CameraFlags();
        }
        return flag;
    }

    /**
     * Builds one listener per config key, each reparsing the pushed value with the same parser the
     * constructor used, then registers each under its key.
     */
    private void registerConfigListeners() {
        ConfigChangeListener cameraConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // A null result (empty text, bad JSON, no "DEFAULT") leaves the previous camera
                // config in place, so a bad push does not clear a working setting.
                CameraInnerConfig latestConfig = parseCameraConfig(newValue);
                if (latestConfig != null) {
                    cameraConfig = latestConfig;
                }
            }
        };
        ConfigChangeListener expConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseExpConfig returns null for empty or malformed text, so the last good
                // experiment table is kept in those cases.
                RemoteOptTable latestConfig = parseExpConfig(newValue);
                if (latestConfig != null) {
                    expConfig = latestConfig;
                }
            }
        };
        ConfigChangeListener optConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // Only a null from parseOptConfig keeps the old registry; a parsable object whose
                // groups all fail still replaces it with a registry holding no rules from those
                // groups.
                OptRuleRegistry latestConfig = parseOptConfig(newValue);
                if (latestConfig != null) {
                    optConfig = latestConfig;
                }
            }
        };
        ConfigChangeListener fpsConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseFpsConfig never returns null, so an empty or malformed push resets the fps
                // flags to a fresh CameraFlags rather than keeping the old ones.
                CameraFlags latestConfig = parseFpsConfig(newValue);
                if (latestConfig != null) {
                    fpsConfig = latestConfig;
                }
            }
        };
        ConfigChangeListener recordConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseRecordConfig always falls back to a new RecordConfig, so a bad push also
                // replaces the current record settings with defaults.
                RecordConfig latestConfig = parseRecordConfig(newValue);
                if (latestConfig != null) {
                    recordConfig = latestConfig;
                }
            }
        };

        ConfigChangeListener textureCacheConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // An unparsable push yields an empty list, not null, so it clears the previous
                // business list.
                List<String> latestConfig = parseTextureCacheList(newValue);
                if (latestConfig != null) {
                    textureCacheBusinessList = latestConfig;
                }
            }
        };

        ConfigChangeListener grayConfigChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String initValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseGrayConfig always returns a StringList, so an empty or invalid push leaves
                // an empty gray list.
                StringList latestData = parseGrayConfig(newValue);
                if (latestData != null) {
                    grayConfig = latestData;
                }
            }
        };

        // Each registration result is only logged; nothing retries a failed registration.
        boolean register;
        String cameraModelConfigKey = "camera.model_configs";
        register = ConfigServiceProxy.getInstance().registerListener(cameraModelConfigKey, cameraConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + cameraModelConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + cameraModelConfigKey + "fail");
        }
        String expConfigKey = "camera.exp_configs";
        register = ConfigServiceProxy.getInstance().registerListener(expConfigKey, expConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + expConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + expConfigKey + "fail");
        }
        String optConfigKey = "camera.opt_configs";
        register = ConfigServiceProxy.getInstance().registerListener(optConfigKey, optConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + optConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + optConfigKey + "fail");
        }
        String fpsConfigKey = "camera.fps_configs";
        register = ConfigServiceProxy.getInstance().registerListener(fpsConfigKey, fpsConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + fpsConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + fpsConfigKey + "fail");
        }
        String recordConfigKey = "camera.record_configs";
        register = ConfigServiceProxy.getInstance().registerListener(recordConfigKey, recordConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + recordConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + recordConfigKey + "fail");
        }

        String textureCacheConfigKey = "camera.texture_cache_configs";
        register = ConfigServiceProxy.getInstance().registerListener(textureCacheConfigKey, textureCacheConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + textureCacheConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + textureCacheConfigKey + "fail");
        }

        String grayConfigKey = "camera.gray_configs";
        register = ConfigServiceProxy.getInstance().registerListener(grayConfigKey, grayConfigChangeListener);
        if (register) {
            Logger2.info(TAG, "[registerConfigListener]key: " + grayConfigKey + "success");
        } else {
            Logger2.info(TAG, "[registerConfigListener]key: " + grayConfigKey + "fail");
        }
    }


    /**
     * Builds the device-specific config by taking the "DEFAULT" object and overlaying entries from
     * a brand entry matching Build.BRAND and a model entry matching Build.MODEL. Returns null for
     * empty text, when "DEFAULT" is absent, or on any JSON or mapping error.
     */
    private CameraInnerConfig parseCameraConfig(String value) {
        if (TextUtils.isEmpty(value)) return null;
        CameraInnerConfig cameraConfig = null;
        try {
            JSONObject jsonObject = new JSONObject(value);
            String returnDefaultConfigKey = "DEFAULT";
            String getKey;
            JSONObject defaultValue = null;
            JSONObject brandValue = null;
            JSONObject modelValue = null;
            // The "DEFAULT" entry is read with getString and reparsed into its own JSONObject;
            // that object is the one merged into and then converted.
            if (jsonObject.has(returnDefaultConfigKey)) {
                String defaultJsonKey = jsonObject.getString(returnDefaultConfigKey);
                defaultValue = new JSONObject(defaultJsonKey);
                Logger2.info(TAG, "default key json : " + defaultJsonKey);
            }

            // The brand key is tried as reported, then lower-cased, then upper-cased; for a brand
            // "Acme" the keys "Acme", "acme" and "ACME" are checked in that order and the first
            // present one is used.
            String currentBrand = Build.BRAND;
            String returnBrandConfigKey = Build.BRAND;
            String returnBrandConfigValue = null;
            if (jsonObject.has(returnBrandConfigKey) || jsonObject.has(currentBrand.toLowerCase()) || (jsonObject.has(currentBrand.toUpperCase()))) {
                if (jsonObject.has(returnBrandConfigKey)) {
                    returnBrandConfigValue = jsonObject.getString(returnBrandConfigKey);
                } else if (jsonObject.has(currentBrand.toLowerCase())) {
                    returnBrandConfigValue = jsonObject.getString(currentBrand.toLowerCase());
                } else if (jsonObject.has(currentBrand.toUpperCase())) {
                    returnBrandConfigValue = jsonObject.getString(currentBrand.toUpperCase());
                }
                // The matched brand entry must itself parse as a JSON object, otherwise the
                // exception aborts the whole parse and null is returned.
                brandValue = new JSONObject(returnBrandConfigValue);
                Logger2.info(TAG, "brand:%s"
                        + " ,key json:%s", currentBrand.toLowerCase(), returnBrandConfigValue);
            }

            String currentModel = Build.MODEL;
            String returnModelConfigKey = Build.MODEL;
            String returnModelConfigValue = null;
            // Model lookup follows the same exact, lower-case, upper-case order as the brand
            // lookup above.
            if (jsonObject.has(returnModelConfigKey) || jsonObject.has(currentModel.toLowerCase()) || (jsonObject.has(currentModel.toUpperCase()))) {
                if (jsonObject.has(returnModelConfigKey)) {
                    returnModelConfigValue = jsonObject.getString(returnModelConfigKey);
                } else if (jsonObject.has(currentModel.toLowerCase())) {
                    returnModelConfigValue = jsonObject.getString(currentModel.toLowerCase());
                } else if (jsonObject.has(currentModel.toUpperCase())) {
                    returnModelConfigValue = jsonObject.getString(currentModel.toUpperCase());
                }
                modelValue = new JSONObject(returnModelConfigValue);
                Logger2.info(TAG, "model:%s ,key json:%s", Build.MODEL, returnModelConfigValue);

            }
            // brand and then model entries override keys already present in DEFAULT
            if (defaultValue != null) {
                if (brandValue != null) {
                    Iterator<String> keysIT = brandValue.keys();
                    while (keysIT.hasNext()) {
                        String brandKeyName = keysIT.next();
                        // Keys absent from DEFAULT are ignored, so a brand or model entry can only
                        // change settings DEFAULT already declares.
                        if (!TextUtils.isEmpty(brandKeyName) && defaultValue.has(brandKeyName)) {
                            defaultValue.put(brandKeyName, brandValue.get(brandKeyName));
                            Logger2.info(TAG, "brand change key:" + brandKeyName + " to value:" + brandValue.get(brandKeyName));
                        }
                    }
                }
                // Model overrides run after brand ones, so the model value wins on a shared key:
                // DEFAULT {"a":1,"b":2}, brand {"b":3,"c":4}, model {"b":5} gives {"a":1,"b":5},
                // with "c" dropped.
                if (modelValue != null) {
                    Iterator<String> keysIT = modelValue.keys();
                    while (keysIT.hasNext()) {
                        String modelKeyName = keysIT.next();
                        if (!TextUtils.isEmpty(modelKeyName) && defaultValue.has(modelKeyName)) {
                            defaultValue.put(modelKeyName, modelValue.get(modelKeyName));
                            Logger2.info(TAG, "model change key:" + modelKeyName + " to value:" + modelValue.get(modelKeyName));
                        }
                    }
                }
                Logger2.info(TAG, "final cameraInnerConfig:" + defaultValue.toString());
                // The merged JSON is converted to CameraInnerConfig through JSONFormatUtils;
                // without a DEFAULT entry this step is skipped and null is returned.
                cameraConfig = JSONFormatUtils.fromJson(defaultValue.toString(), CameraInnerConfig.class);
            }
        } catch (Exception e) {
            // Any failure, including a brand or model entry that is not object JSON, discards all
            // partial work and the method returns null.
            Logger2.warn(TAG, "parse config error " + e);
        }
        return cameraConfig;
    }

    /**
     * Always returns a CameraFlags; only a model entry matching Build.MODEL is used, and each of
     * its four booleans sets one flag, leaving flags whose key is missing at their default.
     */
    private CameraFlags parseFpsConfig(String value) {
        CameraFlags flag = new CameraFlags();
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);

                String currentModel = Build.MODEL;
                String returnModelConfigKey = Build.MODEL;
                String returnModelConfigValue = null;
                JSONObject modelValue = null;
                // No brand or "DEFAULT" level here: a device whose model has no entry gets the
                // untouched default flags.
                if (jsonObject.has(returnModelConfigKey) || jsonObject.has(currentModel.toLowerCase()) || (jsonObject.has(currentModel.toUpperCase()))) {
                    if (jsonObject.has(returnModelConfigKey)) {
                        returnModelConfigValue = jsonObject.getString(returnModelConfigKey);
                    } else if (jsonObject.has(currentModel.toLowerCase())) {
                        returnModelConfigValue = jsonObject.getString(currentModel.toLowerCase());
                    } else if (jsonObject.has(currentModel.toUpperCase())) {
                        returnModelConfigValue = jsonObject.getString(currentModel.toUpperCase());
                    }
                    modelValue = new JSONObject(returnModelConfigValue);
                    Logger2.info(TAG, "model:%s ,key json:%s", Build.MODEL, returnModelConfigValue);

                }

                if (modelValue != null) {
                    // live_force_auto_fps sets enabled, live_force_fix_fps_30 sets ready,
                    // record_force_auto_fps sets running and record_force_fix_fps_30 sets paused.
                    String liveForceAutoFpsKey = "live_force_auto_fps";
                    if (modelValue.has(liveForceAutoFpsKey)) {
                        // getBoolean throws on a value it cannot read as a boolean; flags set
                        // before that point stay on the returned object because the catch still
                        // returns it.
                        flag.setEnabled(modelValue.getBoolean(liveForceAutoFpsKey));
                    }
                    String liveForceFixFps30Key = "live_force_fix_fps_30";
                    if (modelValue.has(liveForceFixFps30Key)) {
                        flag.setReady(modelValue.getBoolean(liveForceFixFps30Key));
                    }

                    String recordForceAutoFpsKey = "record_force_auto_fps";
                    if (modelValue.has(recordForceAutoFpsKey)) {
                        flag.setRunning(modelValue.getBoolean(recordForceAutoFpsKey));
                    }
                    String recordForceFixFps30Key = "record_force_fix_fps_30";
                    if (modelValue.has(recordForceFixFps30Key)) {
                        flag.setPaused(modelValue.getBoolean(recordForceFixFps30Key));
                    }
                }
            } catch (Exception e) {
                Logger2.warn(TAG, "parse config error " + e);
            }
        }
        return flag;
    }

    /**
     * Returns null only for a null context or empty file name; otherwise it returns the text read,
     * which is empty or partial if opening or reading fails.
     */
    private String readAssetFile(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) return null;
        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        InputStreamReader isr = null;
        try {
            in = context.getAssets().open(fileName);
            isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            // readLine strips line terminators and the lines are appended back to back, so the
            // result has no newlines; JSON still parses because those breaks were only whitespace
            // between tokens.
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers cannot tell a missing asset from an
            // empty one except through the resulting empty string.
            Logger2.error(TAG, "getStringFromAsset: ", e);
        } finally {
            // The underlying stream is closed first and the reader second; each close has its own
            // try so one failure does not skip the other.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "getStringFromAsset1: ", e);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    Logger2.info(TAG, e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * May return null when the service has no value or the text is invalid, so getExpConfig() can
     * return null until a valid push arrives.
     */
    private RemoteOptTable loadExpConfig() {
        String key = "camera.exp_configs";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, "");
        return parseExpConfig(initValue);
    }

    /**
     * Reads "exp_table", an array of objects, into a RemoteOptTable: each object with an
     * "exp_name" becomes one condition added under that name. A missing "exp_table" still yields
     * an empty table, while any JSON error returns null.
     */
    private RemoteOptTable parseExpConfig(String value) {
        if (TextUtils.isEmpty(value)) {
            Logger2.info(TAG, "parse ExpConfig null");
            return null;
        }
        try {
            RemoteOptTable remoteOptTable = new RemoteOptTable();
            JSONObject jsonObject = new JSONObject(value);
            String expKey = "exp_table";
            if (jsonObject.has(expKey)) {
                // The cast throws when "exp_table" is not an array; that is caught below and turns
                // into a null result.
                JSONArray jsonArray = (JSONArray) jsonObject.get(expKey);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws for an element that is not an object, so one bad
                    // element makes the whole table null rather than skipping that element.
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (item != null) {
                        String expNameKey = "exp_name";
                        // Entries without "exp_name" are skipped silently; their lists are never
                        // read.
                        if (item.has(expNameKey)) {
                            String expName = item.getString(expNameKey);
                            if (expName != null) {
                                RemoteOptTable.ExpCondition expCondition = new RemoteOptTable.ExpCondition();
                                String businessIdListKey = "business_id_list";
                                if (item.has(businessIdListKey)) {
                                    List<String> businessIdList = new ArrayList<>();
                                    JSONArray businessIdArray = item.getJSONArray(businessIdListKey);
                                    for (int bi = 0; bi < businessIdArray.length(); bi++) {
                                        String businessId = businessIdArray.getString(bi);
                                        if (businessId != null) {
                                            businessIdList.add(businessId);
                                        }
                                    }
                                    // business_id_list fills scenes, camera_type_list fills
                                    // levels, brand_list fills brands, model_list fills models and
                                    // soc_list fills deviceIds; a list key that is absent leaves
                                    // that field as the ExpCondition constructor set it.
                                    expCondition.scenes = businessIdList;
                                }
                                String cameraTypeKey = "camera_type_list";
                                if (item.has(cameraTypeKey)) {
                                    List<Integer> cameraTypeList = new ArrayList<>();
                                    JSONArray cameraTypeArray = item.getJSONArray(cameraTypeKey);
                                    for (int ci = 0; ci < cameraTypeArray.length(); ci++) {
                                        // getInt throws for a non-numeric element, which aborts
                                        // the whole parse and returns null.
                                        int cameraType = cameraTypeArray.getInt(ci);
                                        cameraTypeList.add(cameraType);
                                    }
                                    expCondition.levels = cameraTypeList;
                                }
                                String brandListKey = "brand_list";
                                if (item.has(brandListKey)) {
                                    List<String> brandList = new ArrayList<>();
                                    JSONArray brandArray = item.getJSONArray(brandListKey);
                                    for (int bi = 0; bi < brandArray.length(); bi++) {
                                        String brand = brandArray.getString(bi);
                                        // Unlike parseOptConfig, brand, model and soc strings here
                                        // are stored in their original case.
                                        if (brand != null) {
                                            brandList.add(brand);
                                        }
                                    }
                                    expCondition.brands = brandList;
                                }
                                String modelListKey = "model_list";
                                if (item.has(modelListKey)) {
                                    List<String> modelList = new ArrayList<>();
                                    JSONArray modelArray = item.getJSONArray(modelListKey);
                                    for (int mi = 0; mi < modelArray.length(); mi++) {
                                        String model = modelArray.getString(mi);
                                        if (model != null) {
                                            modelList.add(model);
                                        }
                                    }
                                    expCondition.models = modelList;
                                }
                                String socListKey = "soc_list";
                                if (item.has(socListKey)) {
                                    List<String> socList = new ArrayList<>();
                                    JSONArray socArray = item.getJSONArray(socListKey);
                                    for (int si = 0; si < socArray.length(); si++) {
                                        String soc = socArray.getString(si);
                                        if (soc != null) {
                                            socList.add(soc);
                                        }
                                    }
                                    expCondition.deviceIds = socList;
                                }
                                // How repeated exp_name values are handled is up to
                                // RemoteOptTable.addRule.
                                remoteOptTable.addRule(expName, expCondition);
                            }
                        }
                    }
                }
            }
            return remoteOptTable;
        } catch (Exception e) {
            Logger2.warn(TAG, "parse ExpConfig error " + e);
        }
        return null;
    }

    /**
     * Like loadExpConfig, may return null, so getOptConfig() can be null until a valid value is
     * stored.
     */
    private OptRuleRegistry loadOptConfig() {
        String key = "camera.opt_configs";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, "");
        return parseOptConfig(initValue);
    }

    /**
     * Each top-level key names a rule group whose value is an array of items; every item with an
     * object "opt_map" becomes one OptRule whose condition is the group key. Returns null only for
     * empty text or a top-level JSON error.
     */
    private OptRuleRegistry parseOptConfig(String value) {
        if (TextUtils.isEmpty(value)) {
            Logger2.info(TAG, "parse OptConfig null");
            return null;
        }
        try {
            OptRuleRegistry optRuleRegistry = new OptRuleRegistry();
            JSONObject jsonObjectOpt = new JSONObject(value);
            Iterator<String> keyIterator = jsonObjectOpt.keys();
            while (keyIterator.hasNext()) {
                String keyName = keyIterator.next();
                String parseName = "[" + keyName + "]";
                // Errors are caught per group: a group whose value is not an array, or that holds
                // a non-object element or an invalid list, is logged and its remaining items
                // skipped, while rules added earlier in it and all other groups are kept.
                try {
                    JSONArray jsonArray = jsonObjectOpt.getJSONArray(keyName);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        if (item != null) {
                            String optMapKey = "opt_map";
                            // Items without "opt_map" produce no rule at all, even if they carry
                            // brand, model or soc lists.
                            if (item.has(optMapKey)) {
                                JSONObject optMapObject = item.getJSONObject(optMapKey);
                                if (optMapObject != null) {
                                    OptRuleRegistry.OptRule optRule = new OptRuleRegistry.OptRule();
                                    optRule.condition = keyName;
                                    String key1;
                                    Iterator<String> iterator = optMapObject.keys();
                                    // integer entries go to the int map, other non-empty entries to the string map
                                    while (iterator.hasNext()) {
                                        key1 = iterator.next();
                                        // Integer.MIN_VALUE marks "not an int". For
                                        // {"fps":30,"mode":"hdr","flag":""}, fps goes to intValues
                                        // as 30, mode goes to stringValues as "hdr" and flag is
                                        // dropped because its string is empty.
                                        int value1 = optMapObject.optInt(key1, Integer.MIN_VALUE);
                                        if (value1 != Integer.MIN_VALUE) {
                                            optRule.intValues.put(key1, value1);
                                        } else {
                                            // A boolean such as true fails optInt and is stored
                                            // here as the string "true"; an entry whose int value
                                            // is exactly Integer.MIN_VALUE also takes this branch.
                                            String value2 = optMapObject.optString(key1);
                                            if (!TextUtils.isEmpty(value2)) {
                                                optRule.stringValues.put(key1, value2);
                                            }
                                        }
                                    }

                                    String brandListKey = "brand_list";
                                    if (item.has(brandListKey)) {
                                        List<String> brandList = new ArrayList<>();
                                        JSONArray brandArray = item.getJSONArray(brandListKey);
                                        for (int bi = 0; bi < brandArray.length(); bi++) {
                                            String brand = brandArray.getString(bi);
                                            if (brand != null) {
                                                // Brand, model and soc values are lower-cased here,
                                                // so a list entry "ACME" is stored as "acme".
                                                brandList.add(brand.toLowerCase());
                                            }
                                        }
                                        optRule.brands = brandList;
                                    }
                                    String modelListKey = "model_list";
                                    if (item.has(modelListKey)) {
                                        List<String> modelList = new ArrayList<>();
                                        JSONArray modelArray = item.getJSONArray(modelListKey);
                                        for (int mi = 0; mi < modelArray.length(); mi++) {
                                            String model = modelArray.getString(mi);
                                            if (model != null) {
                                                modelList.add(model.toLowerCase());
                                            }
                                        }
                                        optRule.models = modelList;
                                    }
                                    String socListKey = "soc_list";
                                    if (item.has(socListKey)) {
                                        List<String> socList = new ArrayList<>();
                                        JSONArray socArray = item.getJSONArray(socListKey);
                                        for (int si = 0; si < socArray.length(); si++) {
                                            String soc = socArray.getString(si);
                                            if (soc != null) {
                                                socList.add(soc.toLowerCase());
                                            }
                                        }
                                        optRule.deviceIds = socList;
                                    }
                                    // A rule is added only after its opt_map and all three
                                    // optional lists parsed; an exception in any of them leaves it
                                    // out.
                                    optRuleRegistry.addRule(optRule);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, parseName + " wrong json " + e);
                }
            }
            return optRuleRegistry;
        } catch (Exception e) {
            Logger2.warn(TAG, "parse optConfig error " + e);
        }
        return null;
    }

    /**
     * Never returns null because parseRecordConfig falls back to a default RecordConfig.
     */
    private RecordConfig loadRecordConfig() {
        String key = "camera.record_configs";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, "");
        Logger2.info(TAG, "key: " + key + " initValue: " + initValue);
        return parseRecordConfig(initValue);
    }

    private StringList loadGrayConfig() {
        String key = "camera.gray_configs";
        String initValue = ConfigServiceProxy.getInstance().getConfiguration(key, "");
        return parseGrayConfig(initValue);
    }

    /**
     * Expects a top-level JSON array of rule names; empty or non-string-convertible entries are
     * dropped, and invalid or empty text gives an empty list.
     */
    private StringList parseGrayConfig(String value) {
        Logger2.info(TAG, "key: camera.gray_configs, initValue: " + value);
        List<String> grayList = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            try {
                // A value that is a JSON object rather than an array throws here and yields an
                // empty list, not null.
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    String ruleName = array.optString(i);
                    if (!TextUtils.isEmpty(ruleName)) {
                        grayList.add(ruleName);
                    }
                }
            } catch (Exception e) {
                Logger2.warn(TAG, "parse camera.gray_configs" + "fail");
            }
        }
        // Always wraps a list, even an empty one, so getGrayConfig() never returns null.
        return new StringList(grayList);
    }

    /**
     * Maps the whole JSON text onto RecordConfig through JSONFormatUtils; empty text, a parse
     * exception or a null result from the mapper all give a default-constructed RecordConfig.
     */
    private RecordConfig parseRecordConfig(String value) {
        RecordConfig config = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                config = JSONFormatUtils.fromJson(value, RecordConfig.class);
            } catch (Exception e) {
                Logger2.info(TAG, "key: " + "camera.record_configs" + " parse exception: " + e.toString());
            }
        }
        if (config == null) {
            config = new RecordConfig();
        }
        return config;
    }

    /**
     * Non-null after construction, because loading falls back to a default object and the listener
     * only stores non-null results.
     */
    public CameraInnerConfig getCameraConfig() {
        return cameraConfig;
    }


    /**
     * May be null: loadExpConfig returns null when the service has no usable value, and the
     * listener replaces it only with a non-null table.
     */
    public RemoteOptTable getExpConfig() {
        return expConfig;
    }


    /**
     * May be null for the same reason as getExpConfig.
     */
    public OptRuleRegistry getOptConfig() {
        return optConfig;
    }

    /**
     * Never null, since parseFpsConfig always returns a CameraFlags.
     */
    public CameraFlags getFpsConfig() {
        return fpsConfig;
    }

    /**
     * Never null, since parseGrayConfig always returns a StringList.
     */
    public StringList getGrayConfig() {
        return grayConfig;
    }
}
