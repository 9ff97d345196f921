package garnolix.config;

import android.text.TextUtils;

import com.android.meco.base.config.ConfigDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import meco.logger.MLog;
import meco.statistic.idkey.impl.DowngradeReport;

/**
 * Kernel versions (meco_core_black_list) and url prefixes (url_block_list) the Meco kernel must
 * not serve, from the "default" entry of config enable_use_meco_config_v2.
 */
public class WebViewBlocklist {
    private static final String TAG = "Meco.WebViewBlocklist";
    static final String CONFIG_KEY = "enable_use_meco_config_v2";
    private static final WebViewBlocklist INSTANCE = new WebViewBlocklist();
    private volatile JSONObject config;

    public static WebViewBlocklist getInstance() {
        return INSTANCE;
    }

    public void init(ConfigDelegate delegate) {
        config = readConfig(delegate);
    }

    public boolean isBlocked(String coreVersion) {
        JSONObject c = config;
        JSONArray versions = c != null ? c.optJSONArray("meco_core_black_list") : null;
        for (int i = 0; versions != null && i < versions.length(); i++) {
            if (TextUtils.equals(versions.optString(i), coreVersion)) {
                DowngradeReport.mecoCoreVersionBlackListNotSupport();
                return true;
            }
        }
        return false;
    }

    public boolean contains(String url) {
        JSONObject c = config;
        JSONArray prefixes = c != null ? c.optJSONArray("url_block_list") : null;
        return prefixes != null && startsWithAny(prefixes, url);
    }

    static JSONObject readConfig(ConfigDelegate delegate) {
        try {
            String raw = delegate.getConfiguration(CONFIG_KEY, "");
            return TextUtils.isEmpty(raw) ? null : new JSONObject(raw).optJSONObject("default");
        } catch (Exception e) {
            MLog.e(TAG, "readConfig", e);
            return null;
        }
    }

    static boolean containsIgnoreCase(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    static boolean startsWithAny(JSONArray prefixes, String url) {
        for (int i = 0; url != null && i < prefixes.length(); i++) {
            String prefix = prefixes.optString(i);
            if (!TextUtils.isEmpty(prefix) && url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
