/*
 * Decides whether a request may travel over the long link, using process-wide static state. That
 * state includes an enable switch, allowed hosts, a path blacklist, paths marked as fast-reject or
 * as having big bodies, per-path wait rules, and multicast paths. init merges any hosts it is
 * given, parses the remote config and re-parses it on every change. The paths on which a request
 * can be rejected set a reason code before returning false. The static sets are replaced whole on
 * each parse rather than edited, so readers always see a complete set.
 */
package com.valdanor.basiccomponent.titan.api.helper;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.model.PathMatchModel;

import java.util.HashMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LongLinkReqControlLogic {

    private static volatile LongLinkReqControlLogic instance;
    private static final String TAG = "LongLinkReqControlLogic";
    public static final String LONGLINK_REQ_CONTROL_CONFIG = "titan.longlink_req_control_config";
    private static boolean titanApiEnable = true;
    private static volatile PathMatchModel pathMatchModel = new PathMatchModel();
    /**
     * Filled at runtime through addFastRejectApi and putBigBodyApi from any thread, hence the
     * synchronized sets.
     */
    private static volatile Set<String> fastRejectApis = Collections.synchronizedSet(new HashSet<String>());
    private static volatile Set<String> bigBodyApis = Collections.synchronizedSet(new HashSet<String>());
    private static volatile Set<String> longLinkEnableHosts = new HashSet<>();
    private static volatile HashMap<String, String> waitLongLinkAbKeys = new HashMap<>();
    private static volatile Set<String> multicastLinkApis = new HashSet<>();

    static {
        // Built-in hosts. init adds to this set, but a config with a non-empty host array replaces
        // it entirely, built-ins included.
        longLinkEnableHosts.add("apiv2.alpha.example");

        longLinkEnableHosts.add("api.beta.example");
        longLinkEnableHosts.add("api.gamma.example");
    }

    public static final LongLinkReqControlLogic getsInstance() {
        if (instance == null) {
            synchronized (LongLinkReqControlLogic.class) {
                if (instance == null) {
                    instance = new LongLinkReqControlLogic();
                }
            }
        }
        return instance;
    }


    private LongLinkReqControlLogic() {

    }

    /**
     * The config is read right away and again on every change. A host list passed here is lost
     * once the config supplies its own non-empty host array.
     */
    public void init(List<String> enableHostsFromConfig) {
        if (enableHostsFromConfig != null && !enableHostsFromConfig.isEmpty()) {
            longLinkEnableHosts.addAll(enableHostsFromConfig);
            Logger.i(TAG, "initLongLinkEnableHosts %s", enableHostsFromConfig);
        }

        parseConfig(ConfigServiceProxy.getInstance().getConfiguration(LONGLINK_REQ_CONTROL_CONFIG, ""), true);

        ConfigServiceProxy.getInstance().registerListener(LONGLINK_REQ_CONTROL_CONFIG, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String curValue) {
                parseConfig(curValue, false);
                Logger.i(TAG, "key:%s onConfigChanged curValue:%s", key, curValue);
            }
        });
    }

    /**
     * Expects JSON such as
     * {"longlinkEnableHostsArray":["h"],"blackListsArray":[...],"enableWaitLonglinkArray":[{"path":"/p","abKey":"k"}],"enableUseMulticastLinkArray":["/m"]}.
     * A host, wait or multicast section replaces the current state only if it yields at least one
     * entry, so an empty or absent array keeps the old values. The blacklist model is replaced on
     * every parse that gets this far. An empty or malformed string throws inside the try, is
     * logged, and changes nothing.
     */
    private static void parseConfig(String configValue, boolean init) {
        try {
            long st = SystemClock.elapsedRealtime();
            JSONObject jsonObject = new JSONObject(configValue);
            JSONArray longlinkEnableHostsArray = jsonObject.optJSONArray("longlinkEnableHostsArray");
            JSONArray blackListsArray = jsonObject.optJSONArray("blackListsArray");
            JSONArray enableWaitLonglinkArray = jsonObject.optJSONArray("enableWaitLonglinkArray");
            JSONArray enableUseMulticastLinkArray = jsonObject.optJSONArray("enableUseMulticastLinkArray");
            int version = jsonObject.optInt("version", 0);
            if (longlinkEnableHostsArray != null) {
                Set<String> set = new HashSet<>();
                int size = longlinkEnableHostsArray.length();
                for (int i = 0; i < size; i++) {
                    String host = longlinkEnableHostsArray.optString(i, null);
                    if (!TextUtils.isEmpty(host)) {
                        set.add(host);
                    }
                }
                if (set.size() > 0) {
                    longLinkEnableHosts = set;
                }
            }

            pathMatchModel = PathMatchModel.parseJsonArrayForPathMatchModel(blackListsArray);

            if (enableWaitLonglinkArray != null) {
                HashMap<String, String> tempMap = new HashMap<>();
                int size = enableWaitLonglinkArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject1 = enableWaitLonglinkArray.optJSONObject(i);
                    if (jsonObject1 != null) {
                        String path = jsonObject1.optString("path", null);
                        String abKey = jsonObject1.optString("abKey", "");
                        if (!TextUtils.isEmpty(path)) {
                            tempMap.put(path, abKey);
                        }
                    }
                }
                if (tempMap.size() > 0) {
                    waitLongLinkAbKeys = tempMap;
                }
            }

            if (enableUseMulticastLinkArray != null) {
                int size = enableUseMulticastLinkArray.length();
                Set<String> set = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    String api = enableUseMulticastLinkArray.optString(i, null);
                    if (!TextUtils.isEmpty(api)) {
                        set.add(api);
                    }
                }
                if (set.size() > 0) {
                    multicastLinkApis = set;
                }
            }

            Logger.i(TAG, "parse version:" + version + " init:" + init +
                    "  cost:" + (SystemClock.elapsedRealtime() - st));
        } catch (Throwable throwable) {
            Logger.e(TAG, "parse:" + SafeCollections.getMessage(throwable));
        }
    }


    public static void setTitanApiEnable(boolean enable) {
        titanApiEnable = enable;
    }


    public static void addFastRejectApi(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        fastRejectApis.add(path);
    }

    public static void putBigBodyApi(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Set.add returns true only for a new path, so each path is logged once.
        if (bigBodyApis.add(path)) {
            Logger.i(TAG, "putBigBodyApi:path:" + path);
        }
    }


    /**
     * Checks run in a fixed order: 107 switched off, 106 Titan not initialised, 100 empty URL, 101
     * unparsable URL, then the host and path checks. An exception returns false without touching
     * reason.
     */
    public boolean canUseLongLink(TitanApiRequest request, AtomicInteger reason) {
        if (!titanApiEnable) {
            reason.set(107);
            return false;
        }
        if (!Titan.hasInit()) {
            reason.set(106);
            return false;
        }
        if (TextUtils.isEmpty(request.getUrl())) {
            reason.set(100);
            return false;
        }

        try {
            Uri uri = Uri.parse(request.getUrl());
            if (uri == null) {
                reason.set(101);
                return false;
            }
            return checkLongLinkAllowed(uri.getHost(), uri.getPath(), request.isWaitLongLink(), reason);
        } catch (Throwable e) {
            Logger.e(TAG, "Uri.parse:e" + SafeCollections.getMessage(e));
            return false;
        }
    }

    /**
     * Same gates as the request variant, but the wait decision comes from canWaitLongLink(path)
     * instead of the request's own flag.
     */
    public boolean canUseLongLink(String host, String path, AtomicInteger reason) {
        if (!titanApiEnable) {
            reason.set(107);
            return false;
        }
        if (!Titan.hasInit()) {
            reason.set(106);
            return false;
        }
        return checkLongLinkAllowed(host, path, canWaitLongLink(path), reason);
    }


    /**
     * Each check in turn: 100 empty host or path, 103 host not enabled, 105 blacklisted path. Then
     * 106 when Titan is disconnected, unless the request may wait for the link. Last come 111 for
     * big-body paths and 104 for fast-reject paths. For example, a disconnected request with
     * isWaitReq true on an enabled, unlisted path returns true.
     */
    private boolean checkLongLinkAllowed(String host, String path, boolean isWaitReq, AtomicInteger reason) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            reason.set(100);
            return false;
        }
        if (!longLinkEnableHosts.contains(host)) {
            reason.set(103);
            return false;
        }
        if (pathMatchModel.isPathMatch(path)) {
            reason.set(105);
            return false;
        }
        boolean isTitanConnected = Titan.isConnected();
        if (!isTitanConnected && !isWaitReq) {
            reason.set(106);
            return false;
        }

        if (bigBodyApis.contains(path)) {
            reason.set(111);
            return false;
        }

        if (fastRejectApis.contains(path)) {
            reason.set(104);
            return false;
        }
        return true;
    }


    /**
     * A path mapped to an empty AB key always gets true, and a path with a key follows that AB
     * switch (default false). An unlisted path gets false.
     */
    public boolean canWaitLongLink(String path) {
        if (!TextUtils.isEmpty(path) && waitLongLinkAbKeys.containsKey(path)) {
            String abKey = SafeCollections.get(waitLongLinkAbKeys, path);
            if (!TextUtils.isEmpty(abKey)) {
                return AbTestManager.getBoolean(abKey, false);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for non-empty paths listed in the config's multicast array.
     */
    public boolean canUseMultiActiveChannel(String path) {
        if (!TextUtils.isEmpty(path)) {
            return multicastLinkApis.contains(path);
        }
        return false;
    }

}
