/*
 * Decides whether a request URL should go to another data-center host, and performs that host
 * rewrite. The lazily created singleton reads two A/B flags and a JSON config when it is
 * constructed, then keeps them current through change listeners that overwrite its fields in
 * place. Each gate needs its flag, a non-empty URL, a host accepted by isHostValid and a path that
 * matches the configured API list. doRedirectHostLogic applies the main gate, asks
 * NovaWrapper.getGslbRedirectInfo for a zone host, and reports the outcome as a RedirectHostInfo.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.ab.listener.AbChangeListener;
import com.valdanor.core.ab.AbExperimentManager;
import com.valdanor.core.config.ConfigCenter;
import com.valdanor.core.config.ConfigListener;
import com.valdanor.core.log.XLogger;
import com.valdanor.pinduoduo.basekit.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MultiActiveManager {
    private static final String CONFIG_KEY_FOR_MULTIACTIVE_APIS_AND_HOST = "titan.config_key_for_multi_active_apis_and_host";
    private static final String TAG = "MultiActiveManager";
    private static final String ABTEST_KEY_ENABLE_MULTI_ACTIVE = "ab_enable_multi_active_flag_5270";
    private static final String ABTEST_KEY_ENABLE_MULTI_ACTIVE_FOR_LONGLINK_API = "ab_enable_multi_active_flag_longlink_api_5270";
    private static final int TYPE_FOR_GSLB = 1;

    /**
     * 多机房开关配置里的api列表
     */
    private List<String> enableMultiActiveList = new ArrayList<>();

    /**
     * 多机房开关配置里api所在的host黑名单
     */
    private List<String> blackHostLists = new ArrayList<>();

    /**
     * Host pattern from the config. It stays null until a config with enableHostPattern arrives,
     * and while it is null isHostValid rejects every host. A later config that lacks the field
     * keeps the previous pattern.
     */
    public Pattern pattern = null;

    /**
     * 是否开启多机房
     */
    private boolean enableMultiActive = false;

    /**
     * 是否开启多机房功能给长链接API使用的
     */
    private boolean enableMultiActiveforLonglinkApi = false;

    /**
     * Volatile so that the unlocked first check in getsIntance never sees a partly constructed
     * instance.
     */
    private static volatile MultiActiveManager sIntance = null;

    /**
     * Each flag is read once here and then refreshed by its own listener on every A/B change. The
     * config is applied once with init true, and is applied again only for change events whose key
     * matches.
     */
    private MultiActiveManager() {
        enableMultiActive = AbExperimentManager.getInstance().isFlowControl(ABTEST_KEY_ENABLE_MULTI_ACTIVE, false);
        XLogger.i(TAG, "enableMultiActive init:%s", enableMultiActive);
        AbExperimentManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableMultiActive = AbExperimentManager.getInstance().isFlowControl(ABTEST_KEY_ENABLE_MULTI_ACTIVE, false);
                XLogger.i(TAG, "enableMultiActive update:%s",enableMultiActive);
            }
        });

        enableMultiActiveforLonglinkApi = AbExperimentManager.getInstance().isFlowControl(ABTEST_KEY_ENABLE_MULTI_ACTIVE_FOR_LONGLINK_API, false);
        XLogger.i(TAG, "enableMultiActiveforLonglinkApi init:%s", enableMultiActiveforLonglinkApi);
        AbExperimentManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableMultiActiveforLonglinkApi = AbExperimentManager.getInstance().isFlowControl(ABTEST_KEY_ENABLE_MULTI_ACTIVE_FOR_LONGLINK_API, false);
                XLogger.i(TAG, "enableMultiActiveforLonglinkApi update:%s",enableMultiActiveforLonglinkApi);
            }
        });
        String configValue = ConfigCenter.getInstance().getConfiguration(CONFIG_KEY_FOR_MULTIACTIVE_APIS_AND_HOST, "");
        updateConfig(configValue, true);
        ConfigCenter.getInstance().registerListener(CONFIG_KEY_FOR_MULTIACTIVE_APIS_AND_HOST, new ConfigListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (TextUtils.equals(CONFIG_KEY_FOR_MULTIACTIVE_APIS_AND_HOST, key)) {
                    updateConfig(newValue, false);
                }
            }
        });
    }

    public boolean isEnableMultiActive() {
        return enableMultiActive;
    }

    /**
     * Target of the JSON parse. Any field missing from the JSON stays null, and updateConfig
     * replaces it with a default.
     */
    final class MultiActiveConfigModel{
        @SerializedName("enableMultiActiveApis")
        public List<String> enableMultiActiveApis;

        @SerializedName("blackHostLists")
        public List<String> blackHostLists;

        @SerializedName("enableHostPattern")
        public String enableHostPattern;
    }

    /**
     * Empty input leaves all state unchanged. A parsed model replaces both lists, using empty
     * lists for absent ones. The lists are assigned before the regex is compiled, so an invalid
     * pattern is caught and logged after the lists have already changed. The init flag only
     * affects the log line.
     */
    private void updateConfig(String config, boolean init) {
        try {
            if (!TextUtils.isEmpty(config)) {
                PLog.i(TAG, "updateConfig:%s isInit:%s", config, init);
                MultiActiveConfigModel multiActiveConfigModel = JsonUtils.fromJson(config, MultiActiveConfigModel.class);
                if (multiActiveConfigModel != null) {
                    this.enableMultiActiveList = multiActiveConfigModel.enableMultiActiveApis != null ? multiActiveConfigModel.enableMultiActiveApis : new ArrayList<>();
                    this.blackHostLists = multiActiveConfigModel.blackHostLists != null ? multiActiveConfigModel.blackHostLists : new ArrayList<>();
                    if (multiActiveConfigModel.enableHostPattern != null) {
                        this.pattern = Pattern.compile(multiActiveConfigModel.enableHostPattern);
                        XLogger.i(TAG, "pattern:%s", this.pattern != null ? pattern.toString() : "null");
                    }
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, "updateConfig:error:" + e.getMessage());
        }
    }

    /**
     * Double-checked locking: only the first caller builds the instance, and later calls skip the
     * lock.
     */
    public static MultiActiveManager getsIntance() {
        if (sIntance == null) {
            synchronized (MultiActiveManager.class) {
                if (sIntance == null) {
                    sIntance = new MultiActiveManager();
                }
            }
        }
        return sIntance;
    }


    /**
     * 调用多机房的接口，把原始的url拿真实url的过程
     */
    public RedirectHostInfo doRedirectHostLogic(String originUrl) {
        // ret becomes 1 when the gate passes, and multiSet becomes 1 when a zone host comes back.
        // headersValue is therefore "0,0" when the gate is off, "1,0" when no zone is found, and
        // "1,1" when the URL is redirected.
        String newUrl = originUrl;
        int ret = 0;
        int multiSet = 0;
        // Holds the start time; it is turned into elapsed milliseconds before returning.
        long cost = System.currentTimeMillis();
        String originHost = UrlUtils.getHostFromUrl(originUrl);
        String redirectHost = originHost;
        RedirectHostInfo redirectHostInfo = new RedirectHostInfo(originUrl, "0,0", originHost, originHost,false, false,0);
        if (enableMultiActive(originUrl)) {
            ret = 1;
            // Only the original host is supplied; every other argument is empty, null, zero or
            // false.
            StHostRedirectInfo stHostRedirectInfo = NovaWrapper.getGslbRedirectInfo(false, originHost, "", "", "", null, 0, false);
            if (stHostRedirectInfo != null) {
                String newHost = stHostRedirectInfo.zone;
                if (!TextUtils.isEmpty(newHost)) {
                    newUrl = originUrl.replaceFirst(originHost, newHost);
                    redirectHost = newHost;
                    multiSet = 1;
                } else {
                    XLogger.w(TAG, "new Host is null");
                }
            } else {
                XLogger.w(TAG, "stHostRedirectInfo is null");
            }
        }
        redirectHostInfo.url = newUrl;
        redirectHostInfo.headersValue = ret + "," + multiSet;
        redirectHostInfo.cost = System.currentTimeMillis() - cost;
        redirectHostInfo.originHost = originHost;
        redirectHostInfo.redirectHost = redirectHost;
        redirectHostInfo.enable = ret != 0;
        redirectHostInfo.multiSet = multiSet != 0;
        XLogger.i(TAG, "doRedirectHostLogic originUrl:%s RedirectHostInfo:%s ", originUrl, redirectHostInfo);
        return redirectHostInfo;
    }

    /**
     * 同时满足以下条件，才开启多机房。
     * 1.ab命中
     * 2.api命中多机房配置
     * 3.host在开关配置里，在黑名单之外
     */
    public boolean enableMultiActive(String originUrl) {
        // Short-circuit order: the flag is checked first, so no URL parsing happens while the
        // feature is off.
        return (enableMultiActive && !TextUtils.isEmpty(originUrl) && isHostValid(UrlUtils.getHostFromUrl(originUrl)) && UrlUtils.isApiMatch(UrlUtils.getPathFromUrl(originUrl), this.enableMultiActiveList));
    }

    /**
     * 长连接api使用
     */
    public boolean enableMultiActiveForLonglinkApi(String originUrl) {
        // Uses the same host and API rules as enableMultiActive and shares the same list, but is
        // gated by the long-link flag instead.
        return (enableMultiActiveforLonglinkApi && !TextUtils.isEmpty(originUrl) && isHostValid(UrlUtils.getHostFromUrl(originUrl)) && UrlUtils.isApiMatch(UrlUtils.getPathFromUrl(originUrl), this.enableMultiActiveList));
    }


    /**
     * host是否在Gslb的开关内，不在黑名单内
     */
    public boolean isHostValid(String host) {
        // The blacklist wins over the pattern, and with no pattern every host is rejected.
        // matches() requires the whole host to fit, so the pattern .*\.example accepts api.example
        // but rejects api.example.com.
        if (TextUtils.isEmpty(host)) {
            return  false;
        }
        if (this.blackHostLists != null && this.blackHostLists.contains(host)) {
            return false;
        }
        if (this.pattern != null) {
            return this.pattern.matcher(host).matches();
        }
        return false;
    }

    /**
     * Result holder: enable and multiSet mirror the two digits of headersValue, and cost is the
     * elapsed milliseconds.
     */
    public static final class RedirectHostInfo {
        public String url;
        public String headersValue = "";
        public String originHost;
        public String redirectHost;
        public boolean enable;
        public boolean multiSet;
        public long cost;
        public RedirectHostInfo(String url, String headers, String originHost, String redirectHost, boolean enable,  boolean multiSet, long cost) {
            this.url = url;
            this.headersValue = headers;
            this.originHost = originHost;
            this.redirectHost = redirectHost;
            this.enable = enable;
            this.multiSet = multiSet;
            this.cost = cost;
        }
        @Override
        public String toString() {
            return "RedirectHostInfo{" +
                    "url='" + url + '\'' +
                    ", headersValue='" + headersValue + '\'' +
                    ", originHost='" + originHost + '\'' +
                    ", redirectHost='" + redirectHost + '\'' +
                    ", enable=" + enable +
                    ", multiSet=" + multiSet +
                    ", cost=" + cost +
                    '}';
        }
    }
}
