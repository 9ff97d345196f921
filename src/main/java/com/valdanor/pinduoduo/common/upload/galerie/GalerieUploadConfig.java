/*
 * Builds one settings object on first use by reading string keys from the config service, each
 * with a JSON or numeric default, parsing them into maps, lists and longs, and reading flags from
 * the A/B service. Listeners then reassign some fields as a whole when remote values change. Other
 * fields stay fixed from construction, and a few getters query the services on every call. Callers
 * therefore see values of three kinds: refreshed, frozen at startup, or live per call.
 */
package com.valdanor.pinduoduo.common.upload.galerie;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.util.NumberUtils;

import java.util.List;
import java.util.Map;

public class GalerieUploadConfig {
    /**
     * Each map is replaced as a whole by its config listener and never changed in place, and
     * volatile makes the new reference visible to reader threads.
     */
    private volatile Map<String, List<String>> replaceConfigMap;
    private volatile Map<String, List<String>> excludeExifMap;
    private volatile Map<String, List<String>> enableBreakPointTagMap;
    private volatile Map<String, List<String>> excludeMultiPointTagMap;
    private volatile Map<String, List<String>> enableAntiTokenPathMap;
    private volatile Map<String, List<String>> enableAntiTokenTagMap;
    private volatile Map<String, String> ipv4ToIpv6DomainMap;
    /**
     * Kept as the raw JSON string and never refreshed; the default holds ipRetryGap and
     * ipRetryOffset as string values, which callers must parse themselves.
     */
    private String ipStrategyConfig;
    /**
     * Parsed from a JSON array once at construction, with no listener, so changes to it take
     * effect only in a new process.
     */
    private List<String> forceUploadPrefixes;
    /**
     * Volatile because the split_threshold listener reassigns it; the default is 5 * 1024 * 1024 =
     * 5242880 bytes.
     */
    private volatile long splitThreshold;
    /**
     * Unlike splitThreshold, this and inputStreamReadSize have no listener and keep their startup
     * values; the read-size default is 1024 * 1024 = 1048576.
     */
    private long splitPartSize;
    private long inputStreamReadSize;
    /**
     * These six flags each have an A/B change listener below that rewrites them, hence volatile.
     */
    private volatile boolean confirmUploadParallel;
    private volatile boolean enableUploadCheckExif;
    private volatile boolean supportMultiPoint;
    private volatile boolean supportBreakPoint;
    private volatile boolean enablePipelineControl;
    private volatile boolean enableUseMogrOperation;
    /**
     * These three flags are read once in the constructor with no listener, so they are fixed for
     * the lifetime of the singleton.
     */
    private boolean enablePipelineReSplit;
    private boolean enableSingleThreadpool;
    private boolean enableCustomInputStreamModel;

    private GalerieUploadConfig() {
        // All strings are fetched before any parsing; each getConfiguration call carries the
        // default used when the service has no value for that key.
        String replaceConfigStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.replace_ip", "{\"file.shop.example\": [\"203.0.113.10\"], \"file-b.shop.example\": [\"203.0.113.20\"]}");
        String excludeExifStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.exclude_exif", "{\"exclude_exif\":[\"ColorSpace\",\"PixelXDimension\",\"PixelYDimension\",\"ImageWidth\",\"ImageLength\",\"Orientation\",\"LightSource\"]}");
        String breakPointStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.break_point", "{\"enable_break_point\": [\"talent-video-platform\",\"talent-video-platform-b\"]}");
        String multiPointStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.multi_point", "{\"exclude_multi_point\": []}");
        String antiTokenPathStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.anti_token_path", "{\"enable_anti_token_path\": [\"/api/galerie/public/signature\",\"/image/signature\",\"/file/signature\",\"/v4/store_image\",\"/v2/general_file\",\"/api/galerie/large_file/v2/upload_init\",\"/galerie/business/get_signature\"]}");
        String antiTokenTagStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.anti_token_tag", "{\"enable_anti_token_tag\": [\"\"]}");
        ipStrategyConfig = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.ip_strategy", "{\"ipRetryGap\": \"2\", \"ipRetryOffset\": \"1\"}");
        String forceUploadPrefixStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.force_upload_prefix", "[\"kuajing-file.shop.example\"]");
        String domainChangeMapStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.force_ipv6_domain", "{\"file.shop.example\": \"file-ipv6.shop.example\", \"file-b.shop.example\": \"file-b-ipv6.shop.example\", \"api.shop.example\": \"api-ipv6.shop.example\"}");
        String splitThresholdStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.split_threshold", "5242880");
        String splitPartSizeStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.split_part_size", "5242880");
        String inputStreamReadSizeStr = ConfigServiceProxy.getInstance().getConfiguration("galerie_upload.input_stream_read_size", "1048576");
        // Parsed with the raw Map.class, so the generic key and value types on the fields are not
        // checked at parse time; the JSON shape decides what callers actually get.
        replaceConfigMap = JSONFormatUtils.fromJson(replaceConfigStr, Map.class);
        excludeExifMap = JSONFormatUtils.fromJson(excludeExifStr, Map.class);
        enableBreakPointTagMap = JSONFormatUtils.fromJson(breakPointStr, Map.class);
        excludeMultiPointTagMap = JSONFormatUtils.fromJson(multiPointStr, Map.class);
        enableAntiTokenPathMap = JSONFormatUtils.fromJson(antiTokenPathStr, Map.class);
        enableAntiTokenTagMap = JSONFormatUtils.fromJson(antiTokenTagStr, Map.class);
        ipv4ToIpv6DomainMap = JSONFormatUtils.fromJson(domainChangeMapStr, Map.class);
        forceUploadPrefixes = JSONFormatUtils.fromJson(forceUploadPrefixStr, List.class);
        // The fallback is used when the string does not parse as a long; it equals the config
        // default, so a bad remote value behaves like an absent one.
        splitThreshold = NumberUtils.parseLong(splitThresholdStr, 5L * 1024 * 1024);
        splitPartSize = NumberUtils.parseLong(splitPartSizeStr, 5L * 1024 * 1024);
        inputStreamReadSize = NumberUtils.parseLong(inputStreamReadSizeStr, 1024L * 1024);
        // Each config listener acts only when the group matches its own key and the value is
        // non-null; a null value keeps the previous map.
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.replace_ip", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.replace_ip", (Object) group) && value != null) {
                    replaceConfigMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "replaceConfigMap Update: %s", replaceConfigMap);
                }
            }
        });
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.exclude_exif", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.exclude_exif", (Object) group) && value != null) {
                    excludeExifMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "excludeExifMap Update: %s", excludeExifMap);
                }
            }
        });
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.break_point", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.break_point", (Object) group) && value != null) {
                    enableBreakPointTagMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "enableBreakPointTagMap Update: %s", enableBreakPointTagMap);
                }
            }
        });
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.multi_point", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.multi_point", (Object) group) && value != null) {
                    excludeMultiPointTagMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "excludeMultiPointTagMap Update: %s", excludeMultiPointTagMap);
                }
            }
        });
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.anti_token_path", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.anti_token_path", (Object) group) && value != null) {
                    enableAntiTokenPathMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "enableAntiTokenPathMap Update: %s", enableAntiTokenPathMap);
                }
            }
        });
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.anti_token_tag", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.anti_token_tag", (Object) group) && value != null) {
                    enableAntiTokenTagMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "enableAntiTokenTagMap Update: %s", enableAntiTokenTagMap);
                }
            }
        });
        // A bad remote value falls back to 5242880 rather than keeping the previous threshold.
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.split_threshold", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.split_threshold", (Object) group) && value != null) {
                    splitThreshold = NumberUtils.parseLong(value, 5L * 1024 * 1024);
                    Logger.i("Galerie.Upload.ConfigUtils", "update splitThreshold: %d", splitThreshold);
                }
            }
        });
        ConfigServiceProxy.getInstance().registerListener("galerie_upload.force_ipv6_domain", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String group, String key, String value) {
                if (SafeCollections.safeEquals("galerie_upload.force_ipv6_domain", (Object) group) && value != null) {
                    ipv4ToIpv6DomainMap = JSONFormatUtils.fromJson(value, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "update ipv4ToIpv6DomainMap:" + ipv4ToIpv6DomainMap);
                }
            }
        });

        // The default true applies when the A/B service has no value; onChange carries no key, so
        // on every A/B change event each listener re-queries its own key and logs old and new
        // values.
        confirmUploadParallel = AbTestManager.getAbTest().isFlowControl("ab_enable_upload_parallel_5950", true);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onChange() {
                boolean latestAbVal = AbTestManager.getAbTest().isFlowControl("ab_enable_upload_parallel_5950", true);
                Logger.i("Galerie.Upload.ConfigUtils", "abConfirmParallel change, old:%b, new:%b", confirmUploadParallel, latestAbVal);
                confirmUploadParallel = latestAbVal;
            }
        });

        enableUploadCheckExif = AbTestManager.getAbTest().isFlowControl("ab_enable_upload_check_exif", true);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onChange() {
                boolean latestAbVal = AbTestManager.getAbTest().isFlowControl("ab_enable_upload_check_exif", true);
                Logger.i("Galerie.Upload.ConfigUtils", "enableUploadCheckExif change, old:%b, new:%b", enableUploadCheckExif, latestAbVal);
                enableUploadCheckExif = latestAbVal;
            }
        });

        supportMultiPoint = AbTestManager.getAbTest().isFlowControl("ab_enable_support_multi_point_5900", true);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onChange() {
                boolean latestAbVal = AbTestManager.getAbTest().isFlowControl("ab_enable_support_multi_point_5900", true);
                Logger.i("Galerie.Upload.ConfigUtils", "abEnableSupportMultiSet change, old:%b, new:%b", supportMultiPoint, latestAbVal);
                supportMultiPoint = latestAbVal;
            }
        });

        supportBreakPoint = AbTestManager.getAbTest().isFlowControl("ab_enable_support_break_point_5850", true);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onChange() {
                boolean latestAbVal = AbTestManager.getAbTest().isFlowControl("ab_enable_support_break_point_5850", true);
                Logger.i("Galerie.Upload.ConfigUtils", "abEnableSupportBreakPoint change, old:%b, new:%b", supportBreakPoint, latestAbVal);
                supportBreakPoint = latestAbVal;
            }
        });

        // Unlike the flags above, pipeline control and the mogr flag below default to false.
        enablePipelineControl = AbTestManager.getAbTest().isFlowControl("ab_enable_pipeline_control", false);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onChange() {
                boolean latestAbVal = AbTestManager.getAbTest().isFlowControl("ab_enable_pipeline_control", false);
                Logger.i("Galerie.Upload.ConfigUtils", "abEnablePipelineControl change, old:%b, new:%b", enablePipelineControl, latestAbVal);
                enablePipelineControl = latestAbVal;
            }
        });

        enableUseMogrOperation = AbTestManager.getAbTest().isFlowControl("ab_enable_use_mogr_operation_6510", false);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onChange() {
                boolean latestAbVal = AbTestManager.getAbTest().isFlowControl("ab_enable_use_mogr_operation_6510", false);
                Logger.i("Galerie.Upload.ConfigUtils", "abEnableUseMogrOperation change, old:%b, new:%b", enableUseMogrOperation, latestAbVal);
                enableUseMogrOperation = latestAbVal;
            }
        });

        // No listener follows these reads; enableSingleThreadpool in particular fixes which
        // executor GalerieThreadManager.execute() uses for the whole process.
        enablePipelineReSplit = AbTestManager.getAbTest().isFlowControl("ab_enable_pipeline_resplit_6500", true);

        enableSingleThreadpool = AbTestManager.getAbTest().isFlowControl("ab_enable_single_threadpool_6500", true);

        enableCustomInputStreamModel = AbTestManager.getAbTest().isFlowControl("ab_enable_custom_input_stream_model_6300", false);

        // Logs the raw config strings rather than the parsed maps, plus the parsed numbers and
        // every flag, as they stood at construction.
        Logger.i("Galerie.Upload.ConfigUtils", "galerie init, ipConfigStr:%s, exifStr:%s, breakPointStr:%s, multiPointStr:%s," +
                " antiTokenPathStr:%s, antiTokenTagStr:%s, domainChangeMapStr:%s, ipStrategyConfigStr:%s, confirmUploadParallel:%b," +
                " enableUploadCheckExif:%b, abSupportMultiSet:%b, abSupportBreakPoint:%b, abEnablePipelineControl:%b, abEnablePipelineReSplit:%b, abEnableSingleThreadpool:%b," +
                " abEnableCustomInputStreamModel:%b, abEnableUseMogrOperation:%b, splitThreshold:%d, splitPartSize:%d. customInputStreamReadSize:%d",
                replaceConfigStr, excludeExifStr, breakPointStr, multiPointStr, antiTokenPathStr, antiTokenTagStr, domainChangeMapStr, ipStrategyConfig,
                confirmUploadParallel, enableUploadCheckExif, supportMultiPoint, supportBreakPoint, enablePipelineControl, enablePipelineReSplit, enableSingleThreadpool,
                enableCustomInputStreamModel, enableUseMogrOperation, splitThreshold, splitPartSize, inputStreamReadSize);
    }

    /**
     * The holder class is initialized on the first call, which runs the constructor and registers
     * all listeners exactly once.
     */
    public static GalerieUploadConfig getInstance() {
        return ConfigHolder.instance;
    }

    /**
     * Returns the current map reference; a later config change assigns a new map to the field
     * rather than altering this one, so a caller keeps whichever map it fetched.
     */
    public Map<String, List<String>> getReplaceConfigMap() {
        return replaceConfigMap;
    }

    public Map<String, List<String>> getExcludeExifMap() {
        return excludeExifMap;
    }

    public Map<String, List<String>> getEnableBreakPointTagMap() {
        return enableBreakPointTagMap;
    }

    public Map<String, List<String>> getExcludeMultiPointTagMap() {
        return excludeMultiPointTagMap;
    }

    public Map<String, List<String>> getEnableAntiTokenPathMap() {
        return enableAntiTokenPathMap;
    }

    public List<String> getForceUploadPrefixes() {
        return forceUploadPrefixes;
    }

    public Map<String, List<String>> getEnableAntiTokenTagMap() {
        return enableAntiTokenTagMap;
    }

    public Map<String, String> getIpv4ToIpv6DomainMap() {
        return ipv4ToIpv6DomainMap;
    }

    /**
     * Returned unparsed and unchanged since construction.
     */
    public String getIpStrategyConfig() {
        return ipStrategyConfig;
    }

    /**
     * Can differ between two calls because the listener may reassign it at any time; read once per
     * decision if a stable value matters.
     */
    public long getSplitThreshold() {
        return splitThreshold;
    }

    public long getSplitPartSize() {
        return splitPartSize;
    }

    public long getInputStreamReadSize() {
        return inputStreamReadSize;
    }

    public boolean isConfirmUploadParallel() {
        return confirmUploadParallel;
    }

    public boolean isEnableUploadCheckExif() {
        return enableUploadCheckExif;
    }

    public boolean isSupportMultiPoint() {
        return supportMultiPoint;
    }

    public boolean isSupportBreakPoint() {
        return supportBreakPoint;
    }

    public boolean isEnablePipelineControl() {
        return enablePipelineControl;
    }

    public boolean isEnablePipelineReSplit() {
        return enablePipelineReSplit;
    }

    /**
     * Fixed at construction, unlike the volatile flags above.
     */
    public boolean isEnableSingleThreadpool() {
        return enableSingleThreadpool;
    }

    public boolean isEnableCustomInputStreamModel() {
        return enableCustomInputStreamModel;
    }

    public boolean isEnableUseMogrOperation() {
        return enableUseMogrOperation;
    }

    /**
     * These three flags have no field or listener; each call asks the A/B service, so the result
     * reflects its current state.
     */
    public boolean isEnableUploadApiPrefix() {
        return AbTestManager.getAbTest().isFlowControl("ab_enable_upload_api_prefix_64500", true);
    }

    public boolean isEnableMediaTypeCheck() {
        return AbTestManager.getAbTest().isFlowControl("ab_enable_media_type_check_64500", false);
    }

    public boolean isHugePartEnabled() {
        return AbTestManager.getAbTest().isFlowControl("ab_enable_upload_huge_part", false);
    }

    /**
     * Further host-to-address maps tried after the first, each behind its own switch. Read on
     * every call.
     */
    public Map<String, List<String>> getSecondaryHostMap() {
        return hostMap("galerie_upload.replace_ip_secondary");
    }

    public Map<String, List<String>> getTertiaryHostMap() {
        return hostMap("galerie_upload.replace_ip_tertiary");
    }

    public Map<String, List<String>> getQuaternaryHostMap() {
        return hostMap("galerie_upload.replace_ip_quaternary");
    }

    /**
     * Queried on each call with default false, so the matching map is reported as off unless the
     * A/B service turns it on.
     */
    public boolean isSecondarySwitchOn() {
        return AbTestManager.getAbTest().isFlowControl("ab_enable_upload_secondary_host", false);
    }

    public boolean isTertiarySwitchOn() {
        return AbTestManager.getAbTest().isFlowControl("ab_enable_upload_tertiary_host", false);
    }

    public boolean isQuaternarySwitchOn() {
        return AbTestManager.getAbTest().isFlowControl("ab_enable_upload_quaternary_host", false);
    }

    /**
     * Fetches and parses on every call with no caching; the default "{}" parses to an empty map
     * when the key is absent.
     */
    private Map<String, List<String>> hostMap(String key) {
        return JSONFormatUtils.fromJson(ConfigServiceProxy.getInstance().getConfiguration(key, "{}"), Map.class);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so builds the instance, only on first
     * access from getInstance().
     */
    private static class ConfigHolder {
        private static final GalerieUploadConfig instance = new GalerieUploadConfig();
    }

}
