package garnolix.config;

import android.os.Build;
import android.text.TextUtils;

import com.android.meco.base.config.ConfigDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import meco.core.util.VersionComparator;
import meco.logger.MLog;
import meco.statistic.idkey.impl.DowngradeReport;

/**
 * Where the Meco kernel may run, from config enable_use_meco_config_v2 ("default" entry): the
 * device (brand and model block lists, Android SDK ranges), the kernel versions (sv_min..sv_max
 * ranges) and, optionally, the url prefixes (url_allow_list; all urls when absent).
 */
public class WebViewAllowlist {
    private static final String TAG = "Meco.WebViewAllowlist";
    private static final WebViewAllowlist INSTANCE = new WebViewAllowlist();
    private volatile JSONObject config;

    public static WebViewAllowlist getInstance() {
        return INSTANCE;
    }

    public void init(ConfigDelegate delegate) {
        config = WebViewBlocklist.readConfig(delegate);
    }

    public boolean isMecoEnabled() {
        JSONObject c = config;
        if (c == null) {
            DowngradeReport.mecoEnableConfigNotExist();
            return false;
        }
        if (WebViewBlocklist.containsIgnoreCase(c.optJSONArray("phone_brand_black_list"), Build.BRAND)) {
            DowngradeReport.phoneBrandBlackList();
            return false;
        }
        if (WebViewBlocklist.containsIgnoreCase(c.optJSONArray("phone_model_black_list"), Build.MODEL)) {
            DowngradeReport.phoneModelBlackList();
            return false;
        }
        JSONArray sdkRanges = c.optJSONArray("android_sdk_support_config");
        for (int i = 0; sdkRanges != null && i < sdkRanges.length(); i++) {
            JSONObject range = sdkRanges.optJSONObject(i);
            if (range != null && Build.VERSION.SDK_INT >= range.optInt("min", Integer.MAX_VALUE)
                    && Build.VERSION.SDK_INT <= range.optInt("max", Integer.MIN_VALUE)) {
                return true;
            }
        }
        MLog.i(TAG, "isMecoEnabled: sdk %d not supported", Build.VERSION.SDK_INT);
        DowngradeReport.androidSdkNotSupport();
        return false;
    }

    public boolean isAllowed(String coreVersion) {
        JSONObject c = config;
        JSONArray ranges = c != null ? c.optJSONArray("meco_core_support_config") : null;
        for (int i = 0; !TextUtils.isEmpty(coreVersion) && ranges != null && i < ranges.length(); i++) {
            JSONObject range = ranges.optJSONObject(i);
            if (range != null && VersionComparator.compare(coreVersion, range.optString("sv_min")) >= 0
                    && VersionComparator.compare(coreVersion, range.optString("sv_max")) <= 0) {
                return true;
            }
        }
        DowngradeReport.mecoCoreVersionNotSupport();
        return false;
    }

    public boolean contains(String url) {
        JSONObject c = config;
        JSONArray prefixes = c != null ? c.optJSONArray("url_allow_list") : null;
        return prefixes == null || WebViewBlocklist.startsWithAny(prefixes, url);
    }
}
