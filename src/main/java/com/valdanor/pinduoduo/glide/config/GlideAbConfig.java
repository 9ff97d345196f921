/*
 * Reads image feature flags from the experiment and config services when the object is built. Many
 * of them are pushed into the Glide2 singleton, and a few are kept as fields for later queries.
 * The single instance is created lazily through SingletonHolder, so the first getInstance call
 * runs initFlags exactly once. initFlags first decides isForceEnabled and then runs the apply and
 * update steps, several of which OR that value into their result. The public update and apply
 * methods can be called again to re-read one flag, while the remaining is-getters read their
 * config on every call instead of caching it.
 */
package com.valdanor.pinduoduo.glide.config;

import android.content.Context;

import com.bumptech.glide.Glide2;
import com.bumptech.glide.manager.ConnectivityMonitor;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.monitor.CustomConnectivityMonitor;
import com.melvetor.android.common.build.AppBuildConfig;

/**
 * Singleton that reads image A/B flags and passes them to Glide2. Flags that OR in isForceEnabled
 * are always on in DEBUG builds, or when ImageBusiness.isFeatureEnabled() is true.
 */
public class GlideAbConfig {

    /**
     * Copy of SingletonHolder.instance taken on the first getInstance call; both always refer to
     * the same object.
     */
    private static GlideAbConfig sInstance;
    private boolean isInitialized = false;
    /**
     * Decided once in initFlags and never changed afterwards, so re-running an apply or update
     * step cannot turn a forced flag off.
     */
    private boolean isForceEnabled = false;
    private boolean preloadEnabled = false;
    private boolean isEnabled = false;
    /**
     * Last value computed by applyRelationCache, including the isForceEnabled override; returned
     * by isUseRelationCache.
     */
    private boolean useRelationCache = false;
    /**
     * Holds the value from the last updateIpv6FirstDns call and stays stale until that method runs
     * again; the next two fields follow the same rule with their own update methods.
     */
    private boolean ipv6FirstDns = false;
    private boolean fixStartupAnr = false;
    private boolean dontUsePdic = false;

    /**
     * Initialization-on-demand holder: the JVM creates instance when SingletonHolder is first
     * touched inside getInstance, and class initialization runs the constructor only once even
     * with concurrent callers.
     */
    private static class SingletonHolder {
        static GlideAbConfig instance = new GlideAbConfig();
    }

    private GlideAbConfig() {
        initFlags();
    }

    /**
     * The first call triggers the constructor and with it every Glide2 setting made in initFlags,
     * so code that relies on those settings needs this call to have happened first.
     */
    public static GlideAbConfig getInstance() {
        if (sInstance == null) {
            sInstance = SingletonHolder.instance;
        }
        return sInstance;
    }

    private void initFlags() {
        // In a DEBUG build every flag that ORs in isForceEnabled ends up true even when its config
        // value is false.
        if (AppBuildConfig.DEBUG) {
            isForceEnabled = true;
        } else {
            isForceEnabled = ImageBusiness.isFeatureEnabled();
        }

        // isForceEnabled must be set before these steps run, because applyRelationCache,
        // applyLocalWatermark, applyFixOversize, updateNewQueryRules and updateDontStopRequest OR
        // it into their result; run earlier, they would all see false. The "init" label only marks
        // these calls in the log.
        applyCloseLoadSteps("init");
        applyCloseDiskCache("init");
        applyRelationCache("init");
        applyLocalWatermark("init");
        applyFixOversize("init");
        applyCloseBitmapRecycle("init");
        updateIpv6FirstDns();
        updateFixStartupAnr();
        updateNewQueryRules();
        updateDontStopRequest();
        updateDontUsePdic();
        // Thumbnail loading is pushed straight to Glide2 and not stored here, so this class has no
        // getter or re-read method for it.
        Glide2.getInstance().setLoadThumbnailEnabled(ImageBusiness.isFlagOn("ab_enable_load_thumbnail",false));
        // 监听AB变更
        registerAbListener();
    }

    private void registerAbListener() {
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onAbChanged(String key, String oldValue, String newValue) {
            }
        });
    }

    /**
     * Writes the static GlideUtils.enlargeOnly field rather than a field of this object. With the
     * default "false" and no force the result is false; either the resolved value matching "true"
     * or isForceEnabled makes it true.
     */
    public void updateNewQueryRules() {
        GlideUtils.enlargeOnly = SafeCollections.safeEquals("true",
                (Object) ImageBusiness.resolveUrl("ab_image_use_new_query_rules_6820", "false")) || isForceEnabled;
    }

    /**
     * Unlike the other string flags, this one defaults to "true", so it stays on when the key
     * resolves to its default.
     */
    public void updateIpv6FirstDns() {
        ipv6FirstDns = SafeCollections.safeEquals("true",
                (Object) ImageBusiness.resolveUrl("ab_image_use_ipv6_first_dns_6820", "true"));
    }

    /**
     * Handles two keys: the first is only stored for isFixStartupAnr, and the second is pushed to
     * Glide2 through setFixAnr without being kept here.
     */
    public void updateFixStartupAnr() {
        fixStartupAnr = SafeCollections.safeEquals("true",
                (Object) ImageBusiness.resolveUrl("ab_image_fix_startup_anr_6840", "false"));
        Glide2.getInstance().setFixAnr(ImageBusiness.isFlagOn("ab_image_fix_anr_6910", false));
    }

    public boolean isFixStartupAnr() {
        return fixStartupAnr;
    }

    public boolean isIpv6FirstDns() {
        return ipv6FirstDns;
    }

    /**
     * No isForceEnabled override here: closing load steps follows the config value alone, as do
     * the other close switches.
     */
    private void applyCloseLoadSteps(String opportunity) {
        boolean isClose = GlideConfig.getBooleanConfig("ab_image_close_load_steps_5830",false);
        Logger2.log("Image.FlowControl",
                "opportunity:" + opportunity + ", isClose:" + isClose
                        + ", abKey:ab_image_close_load_steps_5830");
        Glide2.getInstance().setCloseLoadSteps(isClose);
    }

    private void applyRelationCache(String opportunity) {
        useRelationCache = GlideConfig.getBooleanConfig("ab_image_is_use_relation_cache_6360", false)
            || isForceEnabled;
        Logger2.log("Image.FlowControl",
                "opportunity:" + opportunity + ", isUseRelationCache:" + useRelationCache
                        + ", abKey:ab_image_is_use_relation_cache_6360");
        Glide2.getInstance().setUseRelationCache(useRelationCache);
    }

    private void applyLocalWatermark(String opportunity) {
        boolean isOpen = GlideConfig.getBooleanConfig("ab_image_is_open_local_watermark_6530", false)
            || isForceEnabled;
        Logger2.log("Image.FlowControl",
                "opportunity:" + opportunity + ", isOpen:" + isOpen
                        + ", abKey:ab_image_is_open_local_watermark_6530");
        Glide2.getInstance().setLocalWatermarkEnabled(isOpen);
    }

    /**
     * Public, so callers can pass their own opportunity label and push the oversize flag again
     * after init.
     */
    public void applyFixOversize(String opportunity) {
        boolean isFix = GlideConfig.getBooleanConfig("ab_image_is_fix_oversize_multiple_6550", false)
                || isForceEnabled;
        Logger2.log("Image.FlowControl",
                "opportunity:" + opportunity + ", isFix:" + isFix
                        + ", abKey:ab_image_is_fix_oversize_multiple_6550");
        Glide2.getInstance().setFixOversize(isFix);
    }

    public void applyCloseBitmapRecycle(String opportunity) {
        boolean isClose = GlideConfig.getBooleanConfig("ab_image_is_close_bitmap_recycle_6550", false);
        Logger2.log("Image.FlowControl",
                "opportunity:" + opportunity + ", isClose:" + isClose
                        + ", abKey:ab_image_is_close_bitmap_recycle_6550");
        Glide2.getInstance().setCloseBitmapRecycle(isClose);
    }

    /**
     * Cached for isDontUsePdic only; it is neither sent to Glide2 nor forced by isForceEnabled.
     */
    public void updateDontUsePdic() {
        dontUsePdic = ImageBusiness.isFlagOn("ab_image_dont_use_pdic", false);
    }

    public boolean isDontUsePdic() {
        return dontUsePdic;
    }

    /**
     * Not logged, unlike the apply steps. The result is sent to Glide2 each time this is called.
     */
    public void updateDontStopRequest() {
        boolean enable = ImageBusiness.isFlagOn("ab_image_dont_stop_request_6900", false)
                || isForceEnabled;
        Glide2.getInstance().setDontStopRequest(enable);
    }

    private void applyCloseDiskCache(String opportunity) {
        boolean isClose = GlideConfig.getBooleanConfig("ab_image_close_disk_cache_6180", false);
        Logger2.log("Image.FlowControl",
                "opportunity:" + opportunity + ", isClose:" + isClose
                        + ", abKey:ab_image_close_disk_cache_6180");
        Glide2.getInstance().setCloseDiskCache(isClose);
    }

    /**
     * This and the following is-getters query GlideConfig on every call, so they reflect the
     * current config. This one ignores isForceEnabled, while the next two OR it in.
     */
    public boolean isForceDowngradeIpv4() {
        return GlideConfig.getBooleanConfig("ab_image_force_downgrade_ipv4_5760", false);
    }

    public boolean isPmmErrorLoadFailed() {
        return GlideConfig.getBooleanConfig("ab_image_pmm_error_load_failed_6440", false) || isForceEnabled;
    }

    public boolean isPageCloseClearMemory() {
        return GlideConfig.getBooleanConfig("ab_image_page_close_clear_memory_6550", false) || isForceEnabled;
    }

    /**
     * Logs on every call, so frequent callers produce one log line each time.
     */
    public boolean isCloseOkHttpH2() {
        boolean enable = GlideConfig.getBooleanConfig("ab_image_close_okhttp_h2_6240", false);
        Logger2.log("Image.FlowControl",
                "isCloseOkHttpH2:" + enable + ", abKey:ab_image_close_okhttp_h2_6240");
        return enable;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, and false for null or
     * any other text. Any exception from the experiment lookup also yields false.
     */
    public boolean isFastFallback() {
        try {
            return Boolean.parseBoolean(AbTestManager.getAbTest()
                    .getExpValue("pinduoduo.Android_image_fast_fallback_6470", "false"));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }


    public boolean isUseRelationCache () {
        return useRelationCache;
    }

    /**
     * Exposes isForceEnabled; isDebugMode delegates here.
     */
    public boolean a() {
        return isForceEnabled;
    }

    /**
     * True in DEBUG builds or when the business forces the image features on.
     */
    public boolean isDebugMode() {
        return a();
    }

    /**
     * Each call builds a new CustomConnectivityMonitor around the given context and listener;
     * nothing is cached.
     */
    public ConnectivityMonitor a(Context context, ConnectivityMonitor.ConnectivityListener listener) {
        return new CustomConnectivityMonitor(context, listener);
    }
}
