/*
 * Holds the image loader's runtime configuration, read from remote config and experiment strings,
 * and pushes most of it into the Glide2 singleton. The constructor runs init, which picks a host
 * source: a built-in host list, or the remote whitelist plus optimize and quality configs. It then
 * always loads the startup, thread-model and H3 configs. Three parsers register change listeners,
 * so those fields can be replaced on other threads at any time. Readers such as
 * getQualityForScreen copy the fields into locals first. Getters fall back to hard-coded numbers
 * while a config is null.
 */
package com.valdanor.pinduoduo.glide.config;

import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide2;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.google.gson.annotations.SerializedName;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.model.DomainConfig;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.config.QualityExpConfig;
import com.valdanor.pinduoduo.glide.config.model.QualityExpPageSnModel;
import com.valdanor.pinduoduo.glide.config.model.StartupConfig;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.melvetor.android.common.build.AppBuildConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GlideConfigManager {

    private static final String TAG = "Image.Configuration";

    /**
     * Both sets are CopyOnWriteArraySet, so isTrustedHost and isPrimaryHost can read them without
     * taking the lock that writers hold.
     */
    private final Set<String> primaryHosts = new CopyOnWriteArraySet<>();
    private final Set<String> secondaryHosts = new CopyOnWriteArraySet<>();

    /**
     * Replaced as a whole on each parse, and null after a failed parse. The getters at the bottom
     * check for null and fall back.
     */
    private StartupConfig startupConfig;
    /**
     * Parsed on an IO thread during init, so it can still be null while the first quality lookups
     * run.
     */
    private QualityExpConfig qualityExpConfig;
    private QualityExpConfig qualityIncreaseConfig;

    /**
     * The constructor is private, so instances come only from InstanceHolder.
     */
    private GlideConfigManager() {
        init();
    }

    private static GlideConfigManager instance;

    /**
     * The first call loads InstanceHolder, which builds the instance. Later calls read the cached
     * field.
     */
    public static GlideConfigManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * This must be set before initDefaultHosts runs, because that method leaves out a group of
     * primary hosts when the flag is true.
     */
    private boolean imageMarketEnabled = false;

    private void init() {
        // All three conditions must hold: a test build, a specific device ROM, and the experiment
        // flag, which defaults to true.
        imageMarketEnabled = AppBuildConfig.isTestBuild
                && RomOsUtil.isXiaomi()
                && ImageBusiness.isFlagOn("ab_image_market_activity_switch_6650", true);
        Glide2.getInstance().setImageMarketEnabled(imageMarketEnabled);
        // In built-in-hosts mode, no remote whitelist, optimize params or quality configs are
        // loaded. Quality lookups then return the size's or caller's own quality, and Glide2 keeps
        // its own optimize values.
        if (Glide2.getInstance().isBuiltInHostsOnly()) {
            initDefaultHosts();
        } else {
            refreshHostWhitelist("init");
            initGlideOptimizeConfig("init");
            // The quality configs are parsed off the calling thread, so init returns before they
            // exist. getQualityForScreen and applyQualityExp handle their null state.
            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "ConfigurationManager#QualityExp", new NoLogRunnable() {
                @Override
                public void run() {
                    parseQualityExpConfig("init");
                    initQualityIncreaseConfig("init");
                }
            });
        }
        // These three loads run in both modes, after the host setup.
        initStartupConfig();
        loadThreadModelConfig();
        loadH3Config();
    }

    /**
     * Null until loadThreadModelConfig runs, or after a failed parse. Each getter below then
     * returns its fallback.
     */
    ThreadModelConfig threadModelConfig;

    /**
     * Public, so it can be called again to replace h3Config wholesale. The empty default string
     * stands for an absent experiment value.
     */
    public void loadH3Config() {
        String h3Info = ImageBusiness.resolveUrl("ab_image_h3_exp", "");
        Logger2.i(TAG, "ab_image_h3_exp:" + h3Info);
        // If this yields null, rewriteUrl returns every url unchanged and both PNet checks return
        // false.
        h3Config = JSONFormatUtils.fromJson(h3Info, H3Config.class);
    }

    H3Config h3Config;

    // Swaps the host for its HTTP/3 counterpart when one is configured
    public Pair<String, Boolean> rewriteUrl(final String url, final CdnRequestOptions options) {
        // Only an exact host match in h3Domains triggers a rewrite. There is no suffix matching.
        String oriHost = UrlUtil.getHost(url);
        String newHost = null;
        // The field is copied to a local so that the null checks see one snapshot even if
        // loadH3Config replaces it concurrently.
        H3Config h3Config = this.h3Config;
        if (h3Config != null && h3Config.h3Domains != null) {
            newHost = SafeCollections.get(this.h3Config.h3Domains, oriHost);
        }
        String newUrl = url;
        final boolean rewrite;
        // Example: if h3Domains maps host A to host B, a url on A comes back with its host swapped
        // to B by UrlUtil.replaceHost, paired with true. Any other url returns as given, paired
        // with false.
        if (newHost != null) {
            newUrl = UrlUtil.replaceHost(url, oriHost, newHost);
            rewrite = true;

            // The rewritten url is also written into the request tag, but only when the tag is a
            // ImageLoadRecord.
            if (options != null && options.tag instanceof ImageLoadRecord) {
                ((ImageLoadRecord) options.tag).h3Url = newUrl;
            }
        } else {
            rewrite = false;
        }
        // Callers learn from the Boolean whether a rewrite happened, without comparing strings.
        return new Pair<>(newUrl, rewrite);
    }


    public boolean isPNetEnabled() {
        return h3Config != null && h3Config.pnetEnabled;
    }


    public boolean isPNetPreloadEnabled() {
        return h3Config != null && h3Config.preloadPnet;
    }

    /**
     * Public, so it can be reloaded. The default JSON turns on async fetch and disk-cache
     * pre-creation and leaves the numeric fields at 0.
     */
    public void loadThreadModelConfig() {
        String syncThreadModelConfigStr = ImageBusiness.resolveUrl("ab_image_thread_model_exp",
                "\n{ \"enable_async_fetch_data\": true, \"pre_create_disk_cache\": true}");

        // Only asyncFetchData is pushed into Glide2. The other fields are read on demand through
        // the getters below.
        threadModelConfig = JSONFormatUtils.fromJson(syncThreadModelConfigStr, ThreadModelConfig.class);
        if (threadModelConfig != null) {
            Glide2.getInstance().setAsyncFetchData(threadModelConfig.asyncFetchData);
        }
    }

    public boolean isPreCreateDiskCacheEnabled() {
        return threadModelConfig != null && threadModelConfig.preCreateDiskCache;
    }

    /**
     * Values of zero or below count as unset. With the default JSON, max_requests_per_host is
     * absent, so the field is 0 and this returns 20.
     */
    public int getMaxRequestsPerHost() {
        return threadModelConfig != null && threadModelConfig.maxRequestsPerHost > 0 ? threadModelConfig.maxRequestsPerHost : 20;
    }

    public int getGlideCorePoolSize() {
        return threadModelConfig != null && threadModelConfig.glideCorePoolSize > 0 ? threadModelConfig.glideCorePoolSize : 8;
    }

    public int getOkHttpCorePoolSize() {
        return threadModelConfig != null && threadModelConfig.okHttpCorePoolSize > 0 ? threadModelConfig.okHttpCorePoolSize : 20;
    }

    /**
     * Gson target for the ab_image_h3_exp experiment. This class reads h3Domains, pnetEnabled and
     * preloadPnet.
     */
    static class H3Config {

        @SerializedName("enable_h3")
        boolean h3Enabled;
        @SerializedName("enable_PNet")
        boolean pnetEnabled;

        @SerializedName("preload_pnet")
        boolean preloadPnet;

        @SerializedName("continuous_failed_times")
        int continuousFailedTimes;

        @SerializedName("load_timeout")
        int loadTimeout;

        /**
         * Keys are original hosts and values are replacement hosts, as used by rewriteUrl.
         */
        @SerializedName("h3_domains")
        Map<String, String> h3Domains;

        @SerializedName("enable_sync_init")
        boolean syncInitEnabled;

        @SerializedName("exp_group_id")
        int expGroupId;

        @SerializedName("force_h3")
        boolean forceH3;
    }

    /**
     * Gson target for ab_image_thread_model_exp. Any field missing from the JSON stays false or 0.
     */
    static class ThreadModelConfig {
        @SerializedName("enable_async_fetch_data")
        boolean asyncFetchData;
        @SerializedName("pre_create_disk_cache")
        boolean preCreateDiskCache;
        @SerializedName("okhttp_timeout")
        int okHttpTimeout;
        @SerializedName("max_requests_per_host")
        int maxRequestsPerHost;

        @SerializedName("glide_core_pool_size")
        int glideCorePoolSize;

        @SerializedName("okhttp_core_pool_size")
        int okHttpCorePoolSize;
    }


    /**
     * The opportunity argument only describes the caller. Each host set is replaced only when its
     * new list is non-empty, so an empty or missing list keeps the previous hosts.
     */
    public void refreshHostWhitelist(String opportunity) {
        String primaryKey = ConfigKey.getPrimaryKey();
        // The default is null, so when the key is unset the parse is expected to give null, and
        // both sets stay as they are.
        DomainConfig domainConfig = JSONFormatUtils.fromJson(GlideConfig.getStringConfig(primaryKey, (String) null), DomainConfig.class);
        if (domainConfig != null) {
            synchronized (this) {
                // clear and addAll run under the instance lock, so two refreshes cannot interleave
                // their writes.
                if (!EmptyCheck.isEmpty(domainConfig.getTencentCloudDomains())) {
                    secondaryHosts.clear();
                    secondaryHosts.addAll(domainConfig.getTencentCloudDomains());
                }
                if (!EmptyCheck.isEmpty(domainConfig.getSupportPdicDomains())) {
                    primaryHosts.clear();
                    primaryHosts.addAll(domainConfig.getSupportPdicDomains());
                }
            }
        }
    }

    /**
     * Used only in built-in-hosts mode, instead of the remote whitelist. It adds to the sets and
     * never clears them.
     */
    private void initDefaultHosts() {
        synchronized (this) {
            primaryHosts.add("chat-img.mediahub.example");
            primaryHosts.add("himg.mediahub.example");
            primaryHosts.add("img.mediahub.example");
            primaryHosts.add("video-snapshot01.picstore.example");
            primaryHosts.add("omsproductionimg.shopfront.example");

            // When imageMarketEnabled is true, these eight hosts are left out of primaryHosts, and
            // isPrimaryHost returns false for them.
            if (!imageMarketEnabled) {
                primaryHosts.add("t22img.shopfront.example");
                primaryHosts.add("review.picstore.example");
                primaryHosts.add("t00img.shopfront.example");
                primaryHosts.add("img.picstore.example");

                primaryHosts.add("funimg.picstore.example");

                primaryHosts.add("commimg.picstore.example");
                primaryHosts.add("promotion.picstore.example");

                primaryHosts.add("t16img.shopfront.example");
            }
            // Some hosts here are also primary hosts. Being in both sets makes them pass both
            // isTrustedHost and isPrimaryHost.
            secondaryHosts.add("img1.shopfront.example");
            secondaryHosts.add("im-emoticon.marketapp.example");
            secondaryHosts.add("images.marketapp.example");
            secondaryHosts.add("chat-image.marketapp.example");
            secondaryHosts.add("chat-img.mediahub.example");
            secondaryHosts.add("img.mediahub.example");
            secondaryHosts.add("video1.marketapp.example");
            secondaryHosts.add("video-snapshot.shopfront.example");
            secondaryHosts.add("himg.mediahub.example");
        }
    }

    /**
     * primaryHosts are not consulted here. A host passes if it is in secondaryHosts or matches one
     * of two suffixes. A null host is rejected.
     */
    public boolean isTrustedHost(String host) {
        return host != null && (secondaryHosts.contains(host) || host.endsWith("picstore.example") || host.endsWith("img.shopfront.example"));
    }

    public boolean isPrimaryHost(String host) {
        GlideAbConfig glideAbConfig = GlideAbConfig.getInstance();
        // An experiment flag turns off primary-host handling for every host, whatever the set
        // contains.
        if (glideAbConfig.isDontUsePdic()) {
            return false;
        }
        return host != null && primaryHosts.contains(host);
    }

    /**
     * Parses once now, then again on each change to the secondary key.
     */
    private void initStartupConfig() {
        parseStartupConfig("init");
        GlideConfig.addConfigListener(ConfigKey.getSecondaryKey(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previous, String current) {
                // The listener compares the key again before reparsing, so a callback for any
                // other key is ignored.
                if (SafeCollections.isEqual(ConfigKey.getSecondaryKey(), (Object) key)) {
                    parseStartupConfig("config changed");
                }

            }
        });
    }

    /**
     * The opportunity argument is used only in the log line. When the key is unset, the default
     * JSON applies. For example, default_cache_size_kb 102400 matches the 100 * 1024 fallback in
     * getDefaultCacheSize.
     */
    private void parseStartupConfig(String opportunity) {
        String configKey = ConfigKey.getSecondaryKey();
        String remoteConfig = GlideConfig.getStringConfig(configKey,
                "{\"disk_core_threads\":2,\"source_core_threads_increment\":2," +
                        "\"default_cache_size_kb\":102400,\"album_cache_size_kb\":102400," +
                        "\"chat_cache_size_kb\":102400,\"social_cache_size_kb\":102400," +
                        "\"permanent_cache_size_kb\":102400," +
                        "\"activity_cache_size_kb\":102400," +
                        "\"okhttp_retry_route_times\":2," +
                        "\"okhttp_timeout\":3000}");
        Logger2.i(TAG, "parseStartupConfig opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:" + remoteConfig);
        // On a null parse, startupConfig becomes null and the getters below return their
        // hard-coded fallbacks. Values already pushed to Glide2 are not reset. Note that the
        // okhttp_timeout fallback is 5000, while the default JSON gives 3000.
        startupConfig = JSONFormatUtils.fromJson(remoteConfig, StartupConfig.class);
        if (startupConfig == null) {
            Logger2.w(TAG, "startupConfig null");
            return;
        }

        // Five cache sizes are pushed into Glide2 on every successful parse. The default cache
        // size is not pushed and is read through getDefaultCacheSize.
        Glide2.getInstance().setAlbumCacheSize(startupConfig.getAlbumCacheSize());
        Glide2.getInstance().setChatCacheSize(startupConfig.getChatCacheSize());
        Glide2.getInstance().setSocialCacheSize(startupConfig.getSocialCacheSize());
        Glide2.getInstance().setPermanentCacheSize(startupConfig.getPermanentCacheSize());
        Glide2.getInstance().setActivityCacheSize(startupConfig.getActivityCacheSize());

        // The display size is sent to Glide2 again on each config change, with whatever ScreenUtil
        // reports at that moment.
        int displayWidth = ScreenUtil.getDisplayWidth();
        int displayHeight = ScreenUtil.getDisplayHeight();

        Logger2.i(TAG, "displayWidth:%d, displayHeight:%d", displayWidth, displayHeight);
        Glide2.getInstance().setDisplaySize(displayWidth, displayHeight);
    }

    /**
     * Public, and called from init outside built-in-hosts mode. Parses now and registers a
     * listener for the tertiary key.
     */
    public void initGlideOptimizeConfig(String opportunity) {
        parseGlideOptimizeConfig(opportunity);
        GlideConfig.addConfigListener(ConfigKey.getTertiaryKey(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previous, String current) {
                if (SafeCollections.isEqual(ConfigKey.getTertiaryKey(), (Object) key)) {
                    parseGlideOptimizeConfig("config changed");
                }
            }
        });
    }

    /**
     * The default JSON sets, among others, max width 3000, Pdic middle width 1600 and queue sizes
     * 30 and 15. Values that are absent come from GlideOptimizeParams itself.
     */
    private void parseGlideOptimizeConfig(String opportunity) {
        String configKey = ConfigKey.getTertiaryKey();
        String remoteParamsJson = GlideConfig.getStringConfig(configKey,
                "{\"max_image_width\":3000,\"pdic_middle_width\":1600," +
                        "\"disk_cache_find_queue_size\":30," +
                        "\"source_service_queue_size\":15," +
                        "\"special_transform_ids\":[\"com.valdanor.android_ui.transforms.BackgroundBitmapTransformation\",\"com.valdanor.android_ui.transforms.LayerBitmapTransformation\",\"com.valdanor.android_ui.transforms.FakeRoundedImageTransform\",\"com.valdanor.android_ui.transforms.ImageMallTagTransform\"],\"local_dns_timeout\":2000,\"screen_width_times\":3,\"view_width_times\":3,\"ipv6_failed_count\":10,\"cdn_params_list\":[{\"quality\":70,\"thumbnail\":500}],\"default_image_quality\":80,\"goods_detail_image_quality\":80,\"size_small\":240,\"size_medium\":400,\"quality_medium\":60,\"quality_medium_wide\":60}");
        Logger2.i(TAG, "parseGlideOptimizeConfig opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:" + remoteParamsJson);
        // On a null parse, the method returns early and leaves GlideOptimizeParams and Glide2 with
        // their earlier values.
        GlideOptimizeParams oneProgParams = JSONFormatUtils.fromJson(remoteParamsJson, GlideOptimizeParams.class);
        if (oneProgParams == null) {
            Logger2.w(TAG, "GlideOptimizeParams null");
            return;
        }
        // The parsed params go to the shared GlideOptimizeParams instance first, then selected
        // values are pushed into Glide2 below.
        GlideOptimizeParams.getInstance().init(oneProgParams);

        List<String> specialTransFormIds = oneProgParams.getSpecialTransFormIds();

        // An empty or missing list keeps Glide2's previous special transform ids instead of
        // clearing them.
        if (specialTransFormIds != null && SafeCollections.size(specialTransFormIds) > 0) {
            Glide2.getInstance().setSpecialTransformIds(specialTransFormIds);
        }

        Glide2.getInstance().setMaxImageWidth(oneProgParams.getMaxImageWidth());
        Glide2.getInstance().setPdicMiddleWidth(oneProgParams.getPdicMiddleImageWidth());
        Glide2.getInstance().setDiskCacheFindQueueSize(oneProgParams.getDiskCacheFindQueueSize());
        Glide2.getInstance().setSourceServiceQueueSize(oneProgParams.getSourceServiceQueueSize());
        Glide2.getInstance().setFrameIntervals(oneProgParams.getMinFrameInterval(), oneProgParams.getRecommendFrameInterval());
        Glide2.getInstance().setPendingRequestThreshold(oneProgParams.getPendingRequestThreshold());
    }

    /**
     * Reads its JSON from ImageBusiness.getChannel rather than GlideConfig, and registers no
     * listener. A refresh needs another call.
     */
    public void parseQualityExpConfig(String opportunity) {
        String remoteConfig = ImageBusiness.getChannel();
        Logger2.i(TAG, "parseQualityExpConfig opportunity:" + opportunity + ", remoteConfig:" + remoteConfig);
        // A null parse sets the field to null. The quality lookups then fall through to
        // qualityIncreaseConfig.
        qualityExpConfig = JSONFormatUtils.fromJson(remoteConfig, QualityExpConfig.class);
    }

    /**
     * Public. Parses now and reparses whenever the quaternary key changes.
     */
    public void initQualityIncreaseConfig(String opportunity) {
        parseQualityIncreaseConfig(opportunity);
        GlideConfig.addConfigListener(ConfigKey.getQuaternaryKey(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previous, String current) {
                if (SafeCollections.isEqual(ConfigKey.getQuaternaryKey(), (Object) key)) {
                    parseQualityIncreaseConfig("config changed");
                }
            }
        });
    }

    /**
     * The default JSON has entries for three sn keys. Each entry sets screen qualities of "80" and
     * increments by quality band, such as "30" for the low band.
     */
    private void parseQualityIncreaseConfig(String opportunity) {
        String configKey = ConfigKey.getQuaternaryKey();
        String remoteConfig = GlideConfig.getStringConfig(configKey,
                "{\"quality_exp_config\":{\"10014\":{\"full_screen_quality\":\"80\"," +
                        "\"70_high_quality_increment\":\"10\"},\"10015\":{\"full_screen_quality\":\"80\"," +
                        "\"half_screen_quality\":\"80\",\"third_screen_quality\":\"80\"," +
                        "\"quarter_screen_quality\":\"80\",\"50_low_quality_increment\":\"30\"," +
                        "\"60_medium_quality_increment\":\"20\",\"70_high_quality_increment\":\"10\"," +
                        "\"80_over_high_quality_increment\":\"0\"},\"14038\":{\"full_screen_quality\":\"80\"," +
                        "\"half_screen_quality\":\"80\",\"third_screen_quality\":\"80\"," +
                        "\"quarter_screen_quality\":\"80\",\"50_low_quality_increment\":\"30\"," +
                        "\"60_medium_quality_increment\":\"20\",\"70_high_quality_increment\":\"10\"," +
                        "\"80_over_high_quality_increment\":\"0\"}}}");
        Logger2.i(TAG, "parseQualityIncreaseConfig opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:" + remoteConfig);
        qualityIncreaseConfig = JSONFormatUtils.fromJson(remoteConfig, QualityExpConfig.class);
    }

    /**
     * The fallback, 100 * 1024 = 102400, is in KB to match the default_cache_size_kb value.
     */
    public int getDefaultCacheSize() {
        return startupConfig != null ? startupConfig.getDefaultCacheSize() : 100 * 1024;
    }

    public int getDiskCoreThreads() {
        return startupConfig != null ? startupConfig.getDiskCoreThreads() : 2;
    }

    public int getSourceCoreThreadsIncrement() {
        return startupConfig != null ? startupConfig.getSourceCoreThreadsIncrement() : 2;
    }

    public int getOkHttpRetryRouteTimes() {
        return startupConfig != null ? startupConfig.getOkHttpRetryRouteTimes() : 2;
    }

    public int getOkHttpTimeout() {
        return startupConfig != null ? startupConfig.getOkHttpTimeout() : 5000;
    }

    /**
     * This field is not in the startup default JSON, so its value comes from StartupConfig
     * whenever a config is present.
     */
    public int getOkHttpFastFallbackTimeout() {
        return startupConfig != null ? startupConfig.getOkHttpFastFallbackTimeout() : 250;
    }

    /**
     * For a non-empty sn, an entry in qualityExpConfig wins over one in qualityIncreaseConfig.
     * Without an entry in either, the size's own quality is returned.
     */
    public int getQualityForScreen(GlideUtils.ImageSize imageSize, String sn) {
        int defaultQuality = imageSize.getQuality();

        // Both fields are copied once, so a config reparse mid-call cannot mix two versions.
        QualityExpConfig tempQualityExpConfig = qualityExpConfig;
        QualityExpConfig tempQualityIncreaseConfig = qualityIncreaseConfig;
        // An empty or null sn skips both configs.
        if (TextUtils.isEmpty(sn)) {
            return defaultQuality;
        }

        // Example with the default increase config: FULL_SCREEN under sn "10014" gives 80.
        // HALF_SCREEN under the same sn has no half-screen value, so it falls back to the size's
        // default.
        if (tempQualityExpConfig != null) {
            Map<String, QualityExpPageSnModel> qualityExpPageSnModelMap = tempQualityExpConfig.getQualityExpConfig();
            if (!EmptyCheck.isEmpty(qualityExpPageSnModelMap) && qualityExpPageSnModelMap.containsKey(sn)) {
                QualityExpPageSnModel qualityExpPageSnModel = SafeCollections.get(qualityExpPageSnModelMap, sn);
                if (qualityExpPageSnModel != null) {
                    return computeScreenQuality(imageSize, qualityExpPageSnModel);
                }
            }
        }

        if (tempQualityIncreaseConfig != null) {
            Map<String, QualityExpPageSnModel> qualityExpPageSnModelMap = tempQualityIncreaseConfig.getQualityExpConfig();
            if (!EmptyCheck.isEmpty(qualityExpPageSnModelMap) && qualityExpPageSnModelMap.containsKey(sn)) {
                QualityExpPageSnModel qualityExpPageSnModel = SafeCollections.get(qualityExpPageSnModelMap, sn);
                if (qualityExpPageSnModel != null) {
                    return computeScreenQuality(imageSize, qualityExpPageSnModel);
                }
            }
        }

        return defaultQuality;
    }

    /**
     * Picks the per-size string from the model and parses it, with the size's own quality as the
     * fallback. Any size other than the four screen fractions returns the default.
     */
    private int computeScreenQuality(GlideUtils.ImageSize imageSize, QualityExpPageSnModel qualityExpPageSnModel) {
        int defaultQuality = imageSize.getQuality();

        switch (imageSize) {
            case FULL_SCREEN:
                return NumberParser.parseInt(qualityExpPageSnModel.getFullScreenQuality(), defaultQuality);
            case HALF_SCREEN:
                return NumberParser.parseInt(qualityExpPageSnModel.getHalfScreenQuality(), defaultQuality);
            case THIRD_SCREEN:
                return NumberParser.parseInt(qualityExpPageSnModel.getThirdScreenQuality(), defaultQuality);
            case QUARTER_SCREEN:
                return NumberParser.parseInt(qualityExpPageSnModel.getQuarterScreenQuality(), defaultQuality);
            default:
                return defaultQuality;
        }
    }


    /**
     * Same lookup order as getQualityForScreen, but it adds a band-based increment to the given
     * quality instead of replacing it.
     */
    public int applyQualityExp(int quality, String sn) {

        QualityExpConfig tempQualityExpConfig = qualityExpConfig;
        QualityExpConfig tempQualityIncreaseConfig = qualityIncreaseConfig;

        if (TextUtils.isEmpty(sn)) {
            return quality;
        }

        // A matching entry in qualityExpConfig returns at once, so qualityIncreaseConfig is not
        // consulted for that sn.
        if (tempQualityExpConfig != null) {
            Map<String, QualityExpPageSnModel> qualityExpPageSnModelMap = tempQualityExpConfig.getQualityExpConfig();
            if (!EmptyCheck.isEmpty(qualityExpPageSnModelMap) && qualityExpPageSnModelMap.containsKey(sn)) {
                QualityExpPageSnModel qualityExpPageSnModel = SafeCollections.get(qualityExpPageSnModelMap, sn);
                if (qualityExpPageSnModel != null) {
                    return applyQualityIncrement(quality, qualityExpPageSnModel);
                }
            }
        }

        if (tempQualityIncreaseConfig != null) {
            Map<String, QualityExpPageSnModel> qualityExpPageSnModelMap = tempQualityIncreaseConfig.getQualityExpConfig();
            if (!EmptyCheck.isEmpty(qualityExpPageSnModelMap) && qualityExpPageSnModelMap.containsKey(sn)) {
                QualityExpPageSnModel qualityExpPageSnModel = SafeCollections.get(qualityExpPageSnModelMap, sn);
                if (qualityExpPageSnModel != null) {
                    quality = applyQualityIncrement(quality, qualityExpPageSnModel);
                    return quality;
                }
            }
        }
        return quality;
    }

    /**
     * Bands run up to 50, 51 to 60, 61 to 70 and 71 to 80, with 0 as the parse fallback. Example
     * with the default entry for "10015": 45 + 30 = 75, 60 + 20 = 80, 70 + 10 = 80.
     */
    private int applyQualityIncrement(int quality, QualityExpPageSnModel qualityExpPageSnModel) {
        int increment;
        // The bands are checked from lowest to highest, so each quality falls into exactly one
        // branch.
        if (quality <= 50) {
            increment = NumberParser.parseInt(qualityExpPageSnModel.getLowQualityIncrement(), 0);
        } else if (quality <= 60) {
            increment = NumberParser.parseInt(qualityExpPageSnModel.getMediumQualityIncrement(), 0);
        } else if (quality <= 70) {
            increment = NumberParser.parseInt(qualityExpPageSnModel.getHighQualityIncrement(), 0);
        } else if (quality <= 80) {
            increment = NumberParser.parseInt(qualityExpPageSnModel.getOverHighQualityIncrement(), 0);
        } else {
            // Qualities above 80 are returned unchanged. For example, 85 stays 85.
            return quality;
        }
        return quality + increment;
    }

    /**
     * The JVM initialises this holder class once, on first access, so the constructor and init
     * run exactly once.
     */
    private static class InstanceHolder {
        /**
         * Building the instance runs the constructor and init, which reads configs and registers
         * listeners, so the first getInstance call pays that cost.
         */
        static GlideConfigManager INSTANCE = new GlideConfigManager();
    }
}
