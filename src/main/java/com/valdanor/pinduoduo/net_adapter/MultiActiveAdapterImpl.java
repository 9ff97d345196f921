/*
 * Reads multi-active routing settings from remote configuration and an A/B switch, and parses
 * their JSON into GslbAndPreLinkConfig and BizUnitMultiActiveModel objects. The four config keys
 * come from overridable getters and are copied once into static fields by initConfigKeys; every
 * instance then shares them, so the constructor and each public getter call initConfigKeys before
 * reading them. The constructor also subscribes to changes of the GSLB and multi-active keys and
 * forwards them to the onGslbAndPreLinkConfigChanged and onMultiActiveConfigChanged hooks. Parsing
 * runs from parseBizUnitModel into parseApiModel, and any parse failure is logged and yields null
 * instead of an exception.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ExpListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiActiveAdapterImpl extends AbstractMultiActiveAdapter {

    /**
     * Static and empty until initConfigKeys copies in a non-empty key; the same holds for the
     * other key fields below.
     */
    private static volatile String gslbConfigKey = "";

    private static volatile String abShortLinkKey = "";

    /**
     * Static, so the fallback to the setup config in getBizUnitMultiActiveModel is attempted at
     * most once per process, however many instances exist.
     */
    private static final AtomicBoolean innerConfigUsed = new AtomicBoolean(false);

    private static volatile String multiActiveConfigKey = "";
    private static volatile String setupConfigKey = "";


    /**
     * Set after the first initConfigKeys run even when a getter returned empty. In that case the
     * matching key stays "" and the getter is not consulted again.
     */
    private static volatile boolean INITIALIZED = false;

    private void initConfigKeys() {
        if (INITIALIZED) {
            return;
        }

        // These locals shadow the static fields, hence the class-qualified assignments below. The
        // log call reports the raw getter results, empty ones included.
        String multiActiveConfigKey = getMultiActiveApisKey();
        String setupMultiActiveConfigKey = getSetupMultiActiveApisKey();
        String gslbAndPreLinkConfigKey = getGslbAndPreLinkKey();
        String abKeyForShortLinkEnable = getAbShortLinkKey();

        if (!TextUtils.isEmpty(multiActiveConfigKey)) {
            MultiActiveAdapterImpl.multiActiveConfigKey = multiActiveConfigKey;
        }

        if (!TextUtils.isEmpty(setupMultiActiveConfigKey)) {
            MultiActiveAdapterImpl.setupConfigKey = setupMultiActiveConfigKey;
        }

        if (!TextUtils.isEmpty(gslbAndPreLinkConfigKey)) {
            MultiActiveAdapterImpl.gslbConfigKey = gslbAndPreLinkConfigKey;
        }

        if (!TextUtils.isEmpty(abKeyForShortLinkEnable)) {
            MultiActiveAdapterImpl.abShortLinkKey = abKeyForShortLinkEnable;
        }

        INITIALIZED = true;
        Logger2.info("DefaultMultiActiveAdapter", "init,MultiActiveConfigKey:%s,SetupMultiActiveConfigKey:%s,GslbAndPreLinkConfigKey:%s,AbKeyForShortLink:%s",
                multiActiveConfigKey, setupMultiActiveConfigKey, gslbAndPreLinkConfigKey, abKeyForShortLinkEnable);
    }

    public MultiActiveAdapterImpl() {
        // Must run before the registrations below; otherwise the listeners would be registered
        // against the empty initial keys.
        initConfigKeys();

        AbTestManager.registerExpListener(abShortLinkKey, false, new ExpListener() {

        });

        ConfigServiceProxy.getInstance().registerListener(gslbConfigKey, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String o, String n) {
                // The callback re-checks the key, so only changes to the GSLB key reach the hook.
                if (TextUtils.equals(gslbConfigKey, key)) {
                    onGslbAndPreLinkConfigChanged();
                }
            }
        });

        ConfigServiceProxy.getInstance().registerListener(multiActiveConfigKey, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String o, String n) {
                // Same guard as above, for the multi-active key.
                if (TextUtils.equals(multiActiveConfigKey, key)) {
                    onMultiActiveConfigChanged();
                }
            }
        });
    }

    @Override
    public final String getShardValue(String shardKey) {
        // Resolution of the shard value is delegated entirely to the QuickCallBizLogic singleton.
        return QuickCallBizLogic.getInstance().getShardValueFromshardKey(shardKey);
    }

    @Override
    public final boolean isEnableForShortLink() {
        // After the first run this is only a flag check; it guarantees the static key is set
        // before it is read. A missing experiment reads as false.
        initConfigKeys();
        return AbTestManager.getBoolean(abShortLinkKey, false);
    }

    @Override
    public final GslbAndPreLinkConfig getGslbAndPreLinkConfig() {
        initConfigKeys();

        // An absent key and an empty value both give "", and either case returns null below.
        // Malformed JSON also ends in null, through parseGslbConfig.
        String configStr = ConfigServiceProxy.getInstance().getConfiguration(gslbConfigKey, "");
        if (!TextUtils.isEmpty(configStr)) {
            return parseGslbConfig(configStr);
        }

        Logger2.info("DefaultMultiActiveAdapter", "getGslbAndPreLinkConfig empty");
        return null;
    }

    @Override
    public final BizUnitMultiActiveModel getBizUnitMultiActiveModel() {
        initConfigKeys();

        // The remote config wins whenever it is non-empty; the fallback flag is consulted only
        // when it is empty.
        String configStr = ConfigServiceProxy.getInstance().getConfiguration(multiActiveConfigKey, "");
        if (!TextUtils.isEmpty(configStr)) {
            return parseBizUnitModel(configStr);
        }

        // 仅首次回退到内置配置
        if (innerConfigUsed.compareAndSet(false, true)) {
            // Reached only by the first caller that finds the remote config empty, and the flag is
            // already flipped even if the setup config is empty too. Example: with remote empty
            // and setup present, the first call returns the parsed setup model, and a second call
            // with remote still empty skips this block and returns null. If earlier calls saw a
            // non-empty remote config, the flag is still false and the fallback remains available.
            String innerConfigStr = ConfigServiceProxy.getInstance().getConfiguration(setupConfigKey, "");
            if (!TextUtils.isEmpty(innerConfigStr)) {
                Logger2.info("DefaultMultiActiveAdapter", "getBizUnitMultiActiveModel use innerConfig");
                return parseBizUnitModel(innerConfigStr);
            } else {
                Logger2.error("DefaultMultiActiveAdapter", "getBizUnitMultiActiveModel inncerConfig is null");
            }
        }
        // Reached when the remote config is empty and the fallback was already used, or the setup
        // config was empty as well.
        Logger2.warn("DefaultMultiActiveAdapter", "getBizUnitMultiActiveModel empty");
        return null;
    }

    private static GslbAndPreLinkConfig parseGslbConfig(String configContent) {
        // Null and empty input return null before any JSON parsing is attempted.
        if (TextUtils.isEmpty(configContent)) {
            return null;
        }

        try {
            GslbAndPreLinkConfig gslbAndPreLinkConfig = new GslbAndPreLinkConfig();
            JSONObject configJson = new JSONObject(configContent);

            // Each pattern overwrites the GslbAndPreLinkConfig default only when present and
            // non-empty, so a missing field keeps the class default.
            String enableHostPattern = configJson.optString("enableHostPattern", "");
            String disableHostPattern = configJson.optString("disableHostPattern", "");
            if (!TextUtils.isEmpty(enableHostPattern)) {
                gslbAndPreLinkConfig.enableHostPattern = enableHostPattern;
            }
            if (!TextUtils.isEmpty(disableHostPattern)) {
                gslbAndPreLinkConfig.disableHostPattern = disableHostPattern;
            }

            gslbAndPreLinkConfig.preLinkApis = OptNetUtils.toStringList(configJson.optJSONArray("preLinkApis"));
            return gslbAndPreLinkConfig;
        } catch (Throwable e) {
            Logger2.error("DefaultMultiActiveAdapter", "parseGslbAndPreLinkConfig:e:" + SafeCollections.getMessage(e));
        }
        return null;
    }

    private static BizUnitMultiActiveModel parseBizUnitModel(String configStr) {
        if (TextUtils.isEmpty(configStr)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(configStr);
            BizUnitMultiActiveModel model = new BizUnitMultiActiveModel();
            // A missing version becomes 0 and a missing gateway_type becomes "".
            model.version = jsonObject.optLong("version", 0);
            model.gateWayType = jsonObject.optString("gateway_type", "");
            JSONArray siteArray = jsonObject.optJSONArray("site_list");
            int siteLength = 0;
            // When site_list is absent, siteModelList is left unassigned rather than set to an
            // empty list; the same applies to biz_unit_list below.
            if (siteArray != null) {
                siteLength = siteArray.length();

                List<SiteModel> siteModels = new ArrayList<>();
                for (int i = 0; i < siteLength; i++) {
                    JSONObject object = siteArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, and a site without site_id
                    // gets id 0.
                    if (object == null) {
                        continue;
                    }

                    SiteModel siteModel = new SiteModel();
                    siteModel.id = object.optInt("site_id", 0);
                    siteModel.hosts = OptNetUtils.toStringList(object.optJSONArray("hosts"));
                    siteModels.add(siteModel);
                }
                model.siteModelList = siteModels;
            }

            JSONArray apiArray = jsonObject.optJSONArray("biz_unit_list");
            int apiLength;
            if (apiArray != null) {
                apiLength = apiArray.length();

                List<MultiActiveApiModel> multiActiveApiModels = new ArrayList<>();
                for (int i = 0; i < apiLength; i++) {
                    JSONObject object = apiArray.optJSONObject(i);
                    MultiActiveApiModel apiModel = parseApiModel(object);
                    // parseApiModel returns null for non-object entries and for entries that fail
                    // to parse. Those entries are dropped, so the list can be shorter than
                    // biz_unit_list.
                    if (apiModel != null) {
                        multiActiveApiModels.add(apiModel);
                    }
                }
                model.multiActiveApiModelList = multiActiveApiModels;
            }
            return model;
        } catch (Throwable e) {
            Logger2.error("DefaultMultiActiveAdapter", "parseBizUnitMultiActiveModel e:" + SafeCollections.getMessage(e));
        }
        return null;
    }

    public static MultiActiveApiModel parseApiModel(JSONObject apiObject) {
        if (apiObject == null) {
            return null;
        }
        try {
            MultiActiveApiModel model = new MultiActiveApiModel();
            // optInt without a fallback yields 0 when biz_unit_id is missing or not numeric.
            model.bizUnit = apiObject.optInt("biz_unit_id");
            model.bizUnitName = apiObject.optString("biz_unit_name", "");
            model.paths = OptNetUtils.toStringList(apiObject.optJSONArray("paths"));
            JSONArray siteIdArray = null;
            JSONArray shardKeyArray = apiObject.optJSONArray("shard_keys_priority");
            if (shardKeyArray != null) {
                int zoneKeyLength = shardKeyArray.length();
                List<ShardKeyPriority> priorityList = new ArrayList<>();
                for (int i = 0; i < zoneKeyLength; i++) {
                    JSONObject shardKeyObject = shardKeyArray.optJSONObject(i);
                    // Non-object entries are skipped, and a missing key or priority becomes "" or
                    // 0.
                    if (shardKeyObject == null) {
                        continue;
                    }
                    ShardKeyPriority shardKeyPriority = new ShardKeyPriority();
                    shardKeyPriority.key = shardKeyObject.optString("key");
                    shardKeyPriority.priority = shardKeyObject.optInt("priority");
                    priorityList.add(shardKeyPriority);
                }
                model.shardKeyPriorities = priorityList;
            }

            siteIdArray = apiObject.optJSONArray("site_ids");
            if (siteIdArray != null) {
                int siteLength = siteIdArray.length();
                List<Integer> siteIds = new ArrayList<>();
                for (int i = 0; i < siteLength; i++) {
                    // Non-numeric entries become 0 instead of being skipped, so positions line up
                    // with the JSON array; for example, [3, "x", 5] gives [3, 0, 5].
                    siteIds.add(siteIdArray.optInt(i, 0));
                }
                model.siteIds = siteIds;
            }
            return model;
        } catch (Throwable throwable) {
            Logger2.error("DefaultMultiActiveAdapter", "parseMultiActiveApiModel:e:" + SafeCollections.getMessage(throwable));
            return null;
        }
    }

    /**
     * These key getters are public and overridable, but initConfigKeys reads them only once per
     * process, so whichever instance runs it first fixes the keys for all instances.
     */
    public String getGslbAndPreLinkKey() {
        return "hera.multi_active_and_prelink_00001";
    }

    public String getMultiActiveApisKey() {
        return "hera.multi_active_apis_00001";
    }

    public String getSetupMultiActiveApisKey() {
        return "hera.setup_multi_active_apis_00001";
    }

    public String getAbShortLinkKey() {
        return "ab_enable_multi_active_for_short_link_00001";
    }
}
