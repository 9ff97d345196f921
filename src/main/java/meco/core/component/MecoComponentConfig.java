package meco.core.component;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import meco.logger.MLog;

/**
 * The component's config.json: versions, the apk and its checksums and signature, the native
 * libraries and assets it ships, and the API levels it supports.
 */
public class MecoComponentConfig {
    private static final String APK_EXTENSION = "Apk";

    @SerializedName("plugin_name")
    private String pluginName;
    @SerializedName("version")
    private String version;
    @SerializedName("chromium_version")
    private String chromiumVersion;
    @SerializedName("features")
    private String features;
    @SerializedName("md5")
    private String md5;
    @SerializedName("quick_md5")
    private String quickMd5;
    @SerializedName("signature")
    private String signature;
    @SerializedName("size")
    private long size;
    @SerializedName("min_api_level")
    private int minApiLevel;
    @SerializedName("max_api_level")
    private int maxApiLevel = Integer.MAX_VALUE;
    @SerializedName("min_meco_sdk_version")
    private int minMecoSDKVersion;
    @SerializedName("jni_lib")
    private List<JniLibBean> jniLib;
    @SerializedName("assets")
    private List<AssetBean> assets;

    /**
     * Null when the text is not a config.
     */
    public static MecoComponentConfig fromStringByJSON(String json) {
        try {
            return new Gson().fromJson(json, MecoComponentConfig.class);
        } catch (Exception e) {
            MLog.w("Meco.MecoComponentConfig", "fromStringByJSON: ", e);
            return null;
        }
    }

    /**
     * Ending of the name a component's apk is stored under (see getRealPluginName).
     */
    public static String getApkExtension() {
        return APK_EXTENSION;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * The apk is stored without its ".apk" suffix, so "SystemWebView.apk" is kept as
     * "SystemWebViewApk".
     */
    public String getRealPluginName() {
        if (TextUtils.isEmpty(pluginName)) {
            return "";
        }
        return pluginName.endsWith(".apk")
                ? pluginName.substring(0, pluginName.length() - ".apk".length()) + APK_EXTENSION : pluginName;
    }

    public String getVersion() {
        return version;
    }

    public String getChromiumVersion() {
        return chromiumVersion;
    }

    public String getFeatures() {
        return features;
    }

    public String getMd5() {
        return md5;
    }

    public String getQuickMd5() {
        return quickMd5;
    }

    public String getSignature() {
        return signature;
    }

    public long getSize() {
        return size;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public int getMaxApiLevel() {
        return maxApiLevel;
    }

    public int getMinMecoSDKVersion() {
        return minMecoSDKVersion;
    }

    public List<JniLibBean> getJniLib() {
        return jniLib != null ? jniLib : new ArrayList<JniLibBean>();
    }

    public List<AssetBean> getAssets() {
        return assets != null ? assets : new ArrayList<AssetBean>();
    }

    /**
     * Quick md5 of the named asset, or null when the config doesn't list it.
     */
    public String getAssetQuickMd5(String assetName) {
        for (AssetBean asset : getAssets()) {
            if (TextUtils.equals(asset.getAssetName(), assetName)) {
                return asset.quickMd5;
            }
        }
        return null;
    }

    public static class JniLibBean {
        @SerializedName("lib_name")
        private String libName;
        @SerializedName("quick_md5_x")
        private String quickMd5X;

        public String getLibName() {
            return libName;
        }

        public String getQuickMd5X() {
            return quickMd5X;
        }
    }

    public static class AssetBean {
        @SerializedName("asset_name")
        private String assetName;
        @SerializedName("quick_md5")
        private String quickMd5;

        public String getAssetName() {
            return assetName;
        }
    }
}
