/*
 * Decides whether an API URL should be kept out of reporting, where true means "do not report".
 * The substring list is parsed from the "pmm.api_filter_config" entry, with a built-in default
 * list, when the class initializes. It is parsed again whenever the config service reports a
 * change to that key. isApiFiltered takes the current parsed snapshot and matches its entries
 * against the URL path.
 */
package com.valdanor.pinduoduo.pmm.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.net.URL;
import java.util.List;

/**
 * 过滤不需要上报的api
 */
public class ApiReportFilter {
    static class ApiReportFilterConfig {
        @SerializedName("api_filter_list")
        List<String> apiFilterList;
    }

    /**
     * Replaced as a whole object on every load, so a reload never edits a list that a concurrent
     * isApiFiltered call is iterating.
     */
    private static ApiReportFilterConfig config;

    static {
        loadConfig();
        ConfigServiceProxy.getInstance().registerListener("pmm.api_filter_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String value) {
                // Only a change to the filter key triggers a re-parse.
                if (TextUtils.equals(key, "pmm.api_filter_config")) {
                    reloadConfig();
                }
            }
        });
    }


    static void reloadConfig() {
        loadConfig();
    }

    private static void loadConfig() {
        String configStr = ConfigServiceProxy.getInstance().getConfiguration("pmm.api_filter_config", "{\n" +
                "    \"api_filter_list\": [\n" +
                "        \".png\",\n" +
                "        \".gif\",\n" +
                "        \".apk\",\n" +
                "        \".cl\",\n" +
                "        \"/api/cmt\",\n" +
                "        \"/api/page\",\n" +
                "        \"/api/pmm\",\n" +
                "        \"/titan/heartbeat\"\n" +
                "    ]\n" +
                "}");
        Logger2.info("PddReport.PMMTransferUtil", "parseApiFilterConfig, configStr:" + configStr);
        // Parses the JSON into the holder; the "api_filter_list" key binds to apiFilterList.
        config = JSONFormatUtils.fromJson(configStr, ApiReportFilterConfig.class);
    }



    public static boolean isApiFiltered(String api) {
        // Empty input and URLs the report manager treats as its own report host count as filtered
        // without consulting the list.
        if (TextUtils.isEmpty(api) || ReportRequestManager.getInstance().isReportHost(api)) {
            return true;
        }
        try {
            // Copied to a local so one call works on a single snapshot even if a reload swaps the
            // field meanwhile.
            ApiReportFilterConfig filterConfig = config;
            if (filterConfig != null && !EmptyCheck.isEmpty(filterConfig.apiFilterList)) {
                // A malformed URL throws here, is logged below and yields false, so the API is
                // reported.
                URL apiUrl = new URL(api);
                String apiPath = apiUrl.getPath();
                for (String filterItem : filterConfig.apiFilterList) {
                    if (apiPath.contains(filterItem)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error("PddReport.PMMTransferUtil", "isApiFiltered throw %s, api:%s", e.toString(), api);
        }
        return false;
    }
}
