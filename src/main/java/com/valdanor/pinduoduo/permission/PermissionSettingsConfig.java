package com.valdanor.pinduoduo.permission;

import android.content.Intent;

import java.util.Map;

/**
 * One way into a ROM's permission settings, either built in or parsed by Gson from remote
 * config. A bound of 0 means no limit.
 */
public class PermissionSettingsConfig {
    public int minSdk;
    public int maxSdk;
    public IntentParams intentParams;
    /**
     * Guide text per permission for the page intentParams opens.
     */
    public Map<String, String> specificMap;
    /**
     * Guide text per permission for the standard app details page.
     */
    public Map<String, String> appDetailMap;
    /**
     * Built from intentParams after parsing; not part of the config JSON.
     */
    public transient Intent intent;

    public static class IntentParams {
        public String action;
        public String cmpPkg;
        public String cmpCls;
        public Map<String, String> extra;
    }
}
