/*
 * Keeps per-host network settings (expired-IP allowance, sync resolution, IPv6-first, merge mode,
 * shuffle and downgrade exemption) parsed from a JSON document read from the config service under
 * configKey. The constructor loads that document once, passing an inline JSON text alongside the
 * key, and registers a change listener. Each update parses the text with org.json into an
 * IpControlConfig, builds a host-keyed map and swaps it into a volatile field, so lookups see
 * either the old map or the new one. The lookup methods read that map by exact host and return
 * false or merge mode 0 for empty or unknown hosts; isIpv6First also consults a static downgrade
 * flag and an A/B test switch.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ip控制逻辑
 */
public class IpControlLogic {

    /**
     * Named merge modes with integer codes 0, 1 and 2. Items store the raw int, and
     * getMergeModeWhenNotIpv6First returns it without mapping it to a constant, so other codes
     * pass through as they are.
     */
    public enum MergeMode {
        DEFAULT(0),
        IPV4IPV6IPV4IPV6(1),
        IPV4IPV4IPV4IPV6(2)
        ;

        private int value;

        public int getValue() {
            return value;
        }

        MergeMode(int value) {
            this.value = value;
        }
    }

    public static final String TAG = "IpControlLogic";

    private volatile static IpControlLogic instance;
    /**
     * Static and reassignable: the constructor may overwrite it, and the listener compares
     * incoming keys against its value at the time each event arrives.
     */
    public static String configKey = "Network.ip_control_logic_config_key_66100";
    // 所有降级标记，默认不降级
    private static final AtomicBoolean downgraded = new AtomicBoolean(false);

    //全局失败记录
    private static final AtomicInteger globalFailCount = new AtomicInteger(0);

    //域名纬度失败记录
    private static final ConcurrentHashMap<String, Integer> hostFailCounts = new ConcurrentHashMap<>();

    public IpControlLogic() {
        // A non-empty key from DnsNetworkState that differs from the current one replaces it
        // before the first read, so both loading and listener registration use the replacement.
        String tmpConfigKey = DnsNetworkState.getInstance().getIpControlConfigKey();
        if(!TextUtils.isEmpty(tmpConfigKey) && !TextUtils.equals(IpControlLogic.configKey, tmpConfigKey)){
            IpControlLogic.configKey = tmpConfigKey;
            Logger2.info("IpControlLogic", "use configKey:" + configKey);
        }

        // The inline JSON passed as the second argument has twenty-one entries with
        // syncForHttpDns, forceIpv6First and ignoreDowngrade true and merge mode 1. Four more have
        // forceIpv6First true but sync and ignoreDowngrade false. The last two allow expired IPs,
        // leave forceIpv6First false and name an A/B key, with merge mode 0. Its limits are 5
        // global and 3 per host.
        updateConfig(ConfigServiceProxy.getInstance().getConfiguration(configKey, "{\n" +
                "    \"ipControlItemArrayList\": [\n" +
                "        {\n" +
                "            \"host\": \"res01.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res02.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res03.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res04.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res05.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res06.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res07.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res08.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res09.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res10.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res11.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res12.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res13.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res14.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res15.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res16.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res17.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res18.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res19.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res20.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"res21.media.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": true,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": true,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"edge01.shop.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": false,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": false,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"edge02.shop.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": false,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": false,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"edge03.shop.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": false,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": false,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"edge04.shop.example\",\n" +
                "            \"allowExpiredForHttpDns\": false,\n" +
                "            \"syncForHttpDns\": false,\n" +
                "            \"forceIpv6First\": true,\n" +
                "            \"mergeModeWhenNotIpv6First\": 1,\n" +
                "            \"ignoreDowngrade\": false,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"edge05.shop.example\",\n" +
                "            \"allowExpiredForHttpDns\": true,\n" +
                "            \"syncForHttpDns\": false,\n" +
                "            \"forceIpv6First\": false,\n" +
                "            \"ipv6FirstAbKey\": \"api_pinduoduo_com_enable_ipv6first_new\",\n" +
                "            \"ignoreDowngrade\": false,\n" +
                "            \"mergeModeWhenNotIpv6First\": 0,\n" +
                "            \"shuffle\": false\n" +
                "        },\n" +
                "        {\n" +
                "            \"host\": \"edge06.shop.example\",\n" +
                "            \"allowExpiredForHttpDns\": true,\n" +
                "            \"syncForHttpDns\": false,\n" +
                "            \"forceIpv6First\": false,\n" +
                "            \"ipv6FirstAbKey\": \"m_pinduoduo_net_enable_ipv6first_new\",\n" +
                "            \"mergeModeWhenNotIpv6First\": 0,\n" +
                "            \"ignoreDowngrade\": false,\n" +
                "            \"shuffle\": false\n" +
                "        }\n" +
                "    ],\n" +
                "    \"globalFailCountLimit\": 5,\n" +
                "    \"hostFailCountLimit\": 3\n" +
                "}"), true);

        // Registered after the initial load; later changes go through updateConfig with init
        // false.
        ConfigServiceProxy.getInstance().registerListener(configKey, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previous, String current) {
                // Events for any other key are ignored.
                if(IpControlLogic.configKey.equals(key)){
                    updateConfig(current, false);
                }
            }
        });
    }

    /**
     * Replaces the item map and both limits from one JSON text. Empty text only logs a warning.
     * Unparsable text, or a document without ipControlItemArrayList, leaves the map and limits
     * unchanged. Any throwable is logged at info level and swallowed.
     */
    private void updateConfig(String content, boolean init) {
        try{
            if (!TextUtils.isEmpty(content)) {

                IpControlConfig config = parseConfig(content);

                if (config != null && config.ipControlItemArrayList != null) {
                    // Built locally and published in one assignment, so a concurrent reader never
                    // sees a partly filled map.
                    HashMap<String, IpControlItem> tmpItems = new HashMap<>();
                    for (IpControlItem item : config.ipControlItemArrayList) {
                        //item 可能为null
                        if (item != null && !TextUtils.isEmpty(item.host)) {
                            // A later entry with the same host overwrites an earlier one, so the
                            // last occurrence in the array wins.
                            tmpItems.put(item.host, item);
                        }
                    }

                    // The map is replaced, not merged: hosts missing from the new document lose
                    // their settings and fall back to the lookup defaults.
                    this.ipControlItems = tmpItems;

                    //下发的值非负时才更新
                    if (config.globalFailCountLimit >= 0) {
                        // A negative value keeps the previous limit: globalFailCountLimit -1 with
                        // a current limit of 5 leaves it at 5, while 0 is accepted.
                        this.globalFailCountLimit = config.globalFailCountLimit;
                    }

                    if (config.hostFailCountLimit >= 0) {
                        this.hostFailCountLimit = config.hostFailCountLimit;
                    }
                }

            } else {
                Logger2.warn("IpControlLogic", "updateConfig is null");
            }
        }catch (Throwable e){
            Logger2.info("IpControlLogic","updateConfig:error:%s", e.getMessage());
        }

    }

    /**
     * Fills an IpControlConfig by hand with org.json's opt readers, which return the given default
     * for missing keys instead of throwing. Returns null when the text is not a JSON object, when
     * ipControlItemArrayList is absent or not an array, or on any other throwable.
     */
    private IpControlConfig parseConfig(String content) {
        try{
            // Monotonic start time for the parse-cost log line.
            long start = SystemClock.elapsedRealtime();


            JSONObject jsonConfig = new JSONObject(content);

            JSONArray jsonAllArray = jsonConfig.optJSONArray("ipControlItemArrayList");

            IpControlConfig ipControlConfig = new IpControlConfig();
            // Missing limits default to 5 and 3, the same values as the field initializers;
            // updateConfig copies them when they are non-negative.
            ipControlConfig.globalFailCountLimit = jsonConfig.optInt("globalFailCountLimit", 5);
            ipControlConfig.hostFailCountLimit = jsonConfig.optInt("hostFailCountLimit", 3);
            // Used only in the log message; it has no effect on the result.
            int version = jsonConfig.optInt("version", 0);
            if(jsonAllArray != null){
                int arrayLen = jsonAllArray.length();
                ArrayList<IpControlItem> ipControlItemArrayList = new ArrayList<>();
                for(int i = 0; i < arrayLen; i++){
                    // Array elements that are not JSON objects come back null here and are
                    // skipped.
                    JSONObject tmpObj = jsonAllArray.optJSONObject(i);
                    if(tmpObj != null){
                        IpControlItem ipControlItem = new IpControlItem();
                        // A missing host yields an empty string, and updateConfig drops items
                        // whose host is empty.
                        ipControlItem.host = tmpObj.optString("host");
                        ipControlItem.ignoreDowngrade = tmpObj.optBoolean("ignoreDowngrade", false);
                        ipControlItem.allowExpiredForHttpDns = tmpObj.optBoolean("allowExpiredForHttpDns", false);
                        ipControlItem.syncForHttpDns = tmpObj.optBoolean("syncForHttpDns", false);
                        ipControlItem.forceIpv6First = tmpObj.optBoolean("forceIpv6First", false);
                        // Empty when absent, which isIpv6First treats as no A/B test.
                        ipControlItem.ipv6FirstAbKey = tmpObj.optString("ipv6FirstAbKey", "");
                        // Stored unchecked; see MergeMode for the named codes.
                        ipControlItem.mergeModeWhenNotIpv6First = tmpObj.optInt("mergeModeWhenNotIpv6First", 0);
                        ipControlItem.shuffle = tmpObj.optBoolean("shuffle", false);
                        ipControlItemArrayList.add(ipControlItem);
                    }
                }
                // An empty array still produces a config, which updateConfig turns into an empty
                // map that clears every per-host setting.
                ipControlConfig.ipControlItemArrayList = ipControlItemArrayList;

                long diff = SystemClock.elapsedRealtime() - start;
                Logger2.info("IpControlLogic", "use new parse ,version:" + version + "   cost:" + diff);

                // Reached only when the item array was present.
                return ipControlConfig;
            }
        }catch (Throwable e){
            Logger2.error("IpControlLogic", "parse occur error:" + e.getMessage());
        }

        return null;
    }


    //按域名记录控制item
    volatile HashMap<String, IpControlItem> ipControlItems = new HashMap<>();

    /**
     * Initial limits, matching parseConfig's defaults; updateConfig overwrites them with
     * non-negative values from each accepted document.
     */
    volatile int globalFailCountLimit  = 5;
    volatile int hostFailCountLimit = 3;

    // 双重检查单例
    public static IpControlLogic getInstance() {
        // Double-checked creation against the volatile instance field: the outer check skips the
        // lock once the instance exists, and the inner check keeps a second thread from building
        // another instance.
        if (instance == null) {
            synchronized (IpControlLogic.class) {
                if (instance == null) {
                    instance = new IpControlLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Exact, case-sensitive HashMap lookup by host; empty or unlisted hosts get false.
     */
    public boolean isAllowExpiredForHttpDns(String host) {
        if (!TextUtils.isEmpty(host)) {
            IpControlItem item = ipControlItems.get(host);
            if (item != null) {
                return item.allowExpiredForHttpDns;
            }
        }
        return false;
    }

    /**
     * Same lookup as isAllowExpiredForHttpDns; empty or unlisted hosts get false.
     */
    public boolean isSyncForHttpDns(String host) {
        if (!TextUtils.isEmpty(host)) {
            IpControlItem item = ipControlItems.get(host);
            if (item != null) {
                return item.syncForHttpDns;
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order: downgrade first, then forceIpv6First, then the A/B key. With
     * downgraded true, an item with forceIpv6First true and ignoreDowngrade false gets false, and
     * the same item with ignoreDowngrade true gets true. An item with neither flag nor key, or an
     * unknown host, gets false.
     */
    public boolean isIpv6First(String host) {
        if (!TextUtils.isEmpty(host)) {
            IpControlItem item = ipControlItems.get(host);
            if (item != null) {
                boolean ignoreDowngrade = item.ignoreDowngrade;
                //已降级且未忽略降级时不走ipv6优先
                if (downgraded.get() && !ignoreDowngrade) {
                    return false;
                }
                // The force flag wins over the A/B key, so a forced item never consults
                // AbTestManager.
                if (item.forceIpv6First) {
                    return true;
                }
                if (!TextUtils.isEmpty(item.ipv6FirstAbKey)) {
                    // Reached only with forceIpv6First false; the A/B result for the item's key
                    // decides, with false passed as the second argument.
                    return AbTestManager.isEnabled(item.ipv6FirstAbKey, false);
                }
            }
        }
        return false;
    }

    /**
     * Same answer as isIpv6First.
     */
    public boolean isIpv6FirstEnabled(String host) {
        return isIpv6First(host);
    }

    public int getMergeModeWhenNotIpv6First(String host) {
        if (!TextUtils.isEmpty(host)) {
            IpControlItem item = ipControlItems.get(host);
            if (item != null) {
                return item.mergeModeWhenNotIpv6First;
            }
        }
        // Empty or unknown hosts get code 0, DEFAULT.
        return MergeMode.DEFAULT.value;
    }

    /**
     * Per-host shuffle flag; false for empty or unlisted hosts.
     */
    public boolean isShuffle(String host) {
        if (!TextUtils.isEmpty(host)) {
            IpControlItem item = ipControlItems.get(host);
            if (item != null) {
                return item.shuffle;
            }
        }
        return false;
    }

    /**
     * Holds one parsed document; parseConfig fills it through org.json, reading the same key names
     * as the SerializedName annotations.
     */
    public static final class IpControlConfig{

        @SerializedName("ipControlItemArrayList")
        ArrayList<IpControlItem> ipControlItemArrayList;

        @SerializedName("hostFailCountLimit")
        int hostFailCountLimit;

        @SerializedName("globalFailCountLimit")
        int globalFailCountLimit;

    }

    /**
     * One per-host entry; host becomes the map key, so callers must pass the host exactly as it is
     * written in the document.
     */
    public static final class IpControlItem {
        @SerializedName("host")
        public String host;

        //是否强制HTTPDNS允许返回过期的IP地址
        @SerializedName("allowExpiredForHttpDns")
        public boolean allowExpiredForHttpDns;

        //是否强制HTTPDNS使用同步解析，而不是异步解析

        @SerializedName("syncForHttpDns")
        public boolean syncForHttpDns;

        //是否强制ipv6优先
        //优先级高于ab
        @SerializedName("forceIpv6First")
        public boolean forceIpv6First;

        //ab key
        @SerializedName("ipv6FirstAbKey")
        public String ipv6FirstAbKey;

        //ip合并时使用的模式
        @SerializedName("mergeModeWhenNotIpv6First")
        public int mergeModeWhenNotIpv6First;

        //降级忽略标记
        //即对该域名生效ipv6优先的情况下，如果触发降级，依旧忽略降级控制
        @SerializedName("ignoreDowngrade")
        public boolean ignoreDowngrade;

        //ip随机化
        @SerializedName("shuffle")
        public boolean shuffle;
    }

}
