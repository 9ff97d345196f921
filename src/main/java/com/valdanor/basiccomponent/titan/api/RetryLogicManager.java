/*
 * Decides whether a request to a URL may be retried, using an A/B flag and four URL path lists
 * kept in sync with remote config. The singleton's constructor reads the flag and the config once,
 * then registers listeners that refresh them on change. canRetry reduces the URL to its path and,
 * for types 0 and 2, checks it against the list chosen by type and HTTP method. isInUrlList
 * matches exact paths and entries containing {0} placeholders. A disabled flag, an empty URL, or
 * any failure all resolve to allowing the retry.
 */
package com.valdanor.basiccomponent.titan.api;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class RetryLogicManager {
    public static final String TAG = "RetryLogicManager";
    private static volatile RetryLogicManager sInstance = null;
    /**
     * Static, so it is shared across instances and rewritten by each constructor and by the
     * experiment listener. It becomes true when the experiment has no value.
     */
    private static boolean enableRetryLogic = false;
    private static final String ENABLE_RETRY_KEY = "abkey_eanble_retry_titan_api_logic_control_5270";
    private static final String CONFIG_KEY = "titan.config_for_retry_titan_apis";
    /**
     * The lists start empty so lookups work before any config arrives.
     */
    private List<String> blackListGetNotSure = new ArrayList();
    private List<String> blackListPostNotSure = new ArrayList();
    private List<String> blackListGetReachGlb = new ArrayList();
    private List<String> whiteListPostReachGlb = new ArrayList();

    public RetryLogicManager() {
        enableRetryLogic = AbTestManager.getBoolean(ENABLE_RETRY_KEY, true);
        Logger2.info(TAG, "init enableRetryLogic:%s", Boolean.valueOf(enableRetryLogic));
        AbTestManager.registerExpListener(ENABLE_RETRY_KEY, false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                RetryLogicManager.enableRetryLogic = AbTestManager.getBoolean(RetryLogicManager.ENABLE_RETRY_KEY, true);
                Logger2.info(RetryLogicManager.TAG, "update enableRetryLogic:%s", Boolean.valueOf(RetryLogicManager.enableRetryLogic));
            }
        });
        // With "" as the default, an unset key skips parsing and leaves all lists empty.
        updateConfig(ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, ""), true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                // The listener checks the key again and applies only changes to CONFIG_KEY.
                if (SafeCollections.equal(RetryLogicManager.CONFIG_KEY, (Object) key)) {
                    RetryLogicManager.this.updateConfig(newValue, false);
                }
            }
        });
    }

    private void updateConfig(String json, boolean isInit) {
        try {
            Logger2.info(TAG, "updateConfig isInit:%s json:%s", Boolean.valueOf(isInit), json);
            // Empty or null JSON leaves the current lists as they are.
            if (!TextUtils.isEmpty(json)) {
                RetryLogicConfigModel retryLogicConfigModel = JSONFormatUtils.fromJson(json, RetryLogicConfigModel.class);
                if (retryLogicConfigModel != null) {
                    // Each list is replaced independently. A field missing from the JSON keeps the
                    // previous list; only an explicit empty array empties it.
                    if (retryLogicConfigModel.blackListWhenGetNotSure != null) {
                        this.blackListGetNotSure = retryLogicConfigModel.blackListWhenGetNotSure;
                    }
                    if (retryLogicConfigModel.blackListWhenPostNotSure != null) {
                        this.blackListPostNotSure = retryLogicConfigModel.blackListWhenPostNotSure;
                    }
                    if (retryLogicConfigModel.blackListWhenGetReachGlb != null) {
                        this.blackListGetReachGlb = retryLogicConfigModel.blackListWhenGetReachGlb;
                    }
                    if (retryLogicConfigModel.whiteListWhenPostReachGlb != null) {
                        this.whiteListPostReachGlb = retryLogicConfigModel.whiteListWhenPostReachGlb;
                    }
                }
                Logger2.info(TAG, "blackListWhenGetNotSure:%s , blackListWhenPostNotSure:%s ,blackListWhenGetReachGlb:%s ,whiteListWhenReachGlbJson:%s", this.blackListGetNotSure, this.blackListPostNotSure, this.blackListGetReachGlb, this.whiteListPostReachGlb);
            }
        } catch (Throwable th) {
            // A parse failure is logged and swallowed, keeping the previous lists.
            Logger2.error(TAG, "e:msg:%s", SafeCollections.getMessage(th));
        }
    }

    public boolean canRetry(int type, String url, boolean isPostMethod) {
        boolean retry;
        // With the flag off, every request may be retried.
        if (!enableRetryLogic) {
            return true;
        }
        boolean result = true;
        if (!TextUtils.isEmpty(url)) {
            try {
                String extractPath = extractPath(url);
                // Type 1, and any type other than 0 and 2, always allows a retry. Only types 0 and
                // 2 consult the lists.
                if (type == 1) {
                    retry = true;
                } else if (type == 0) {
                    // For type 0, both methods use blacklists: a listed path blocks the retry.
                    if (isPostMethod) {
                        retry = !isInUrlList(extractPath, this.blackListPostNotSure);
                    } else {
                        retry = !isInUrlList(extractPath, this.blackListGetNotSure);
                    }
                } else if (type == 2) {
                    // For type 2, POST uses a whitelist, so a POST path retries only if listed;
                    // with an empty whiteListPostReachGlb, no type-2 POST retries. GET still uses
                    // a blacklist.
                    if (isPostMethod) {
                        retry = isInUrlList(extractPath, this.whiteListPostReachGlb);
                    } else {
                        retry = !isInUrlList(extractPath, this.blackListGetReachGlb);
                    }
                } else {
                    retry = true;
                }
                result = retry;
                if (!retry) {
                    Logger2.info(TAG, "api:" + extractPath + ",isPostMethod:" + isPostMethod + ",canRetry:" + retry);
                }
                return retry;
            } catch (Throwable th) {
                // result is still true here, so after an exception the method falls through and
                // allows the retry.
                Logger2.error(TAG, "canRetry:%s", SafeCollections.getMessage(th));
            }
        }
        return result;
    }

    public static RetryLogicManager getInstance() {
        // Double-checked locking. sInstance is volatile, so another thread never sees a partly
        // constructed instance.
        if (sInstance == null) {
            synchronized (RetryLogicManager.class) {
                if (sInstance == null) {
                    sInstance = new RetryLogicManager();
                }
            }
        }
        return sInstance;
    }

    private static String extractPath(String url) {
        String path = "";
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                Logger2.error(TAG, "url:%s parse null", url);
                return "";
            }
            path = uri.getPath();
            if (path != null && !path.startsWith("/")) {
                path = "/" + path;
            }
        } catch (Throwable th) {
            Logger2.error(TAG, "getPathFromUrl e:%s", SafeCollections.getMessage(th));
        }
        return path;
    }

    private static boolean isInUrlList(String path, List<String> list) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (!(list == null || list.isEmpty())) {
            // Exact entries are checked first. Only after that are placeholder entries tried.
            if (list.contains(path)) {
                return true;
            }
            Iterator iterator = SafeCollections.iterator(list);
            while (iterator.hasNext()) {
                String pattern = (String) iterator.next();
                // "{0}" in an entry matches a single path segment
                if (pattern.contains("{0}")) {
                    int indexOf = pattern.indexOf('{');
                    if (indexOf == -1) {
                        Logger2.error(TAG, "parse pattern error\uff0c pattern:%s", pattern);
                        continue;
                    }
                    // Example: entry "/api/{0}/detail" gives prefix "/api/" and regex
                    // "^/api/([^/]+?)/detail$". So "/api/42/detail" matches, while
                    // "/api/4/2/detail" does not, because the placeholder cannot span a '/'. Other
                    // characters in the entry act as regex syntax; for example, '.' matches any
                    // character. The startsWith check skips compiling a regex for paths that
                    // cannot match.
                    if (path.startsWith(SafeIndexUtils.substring(pattern, 0, indexOf))
                            && Pattern.compile("^" + pattern.replace("{0}", "([^/]+?)") + "$").matcher(path).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Filled from the config JSON by field name. Any field absent from the JSON stays null, and
     * updateConfig then keeps the old list.
     */
    public static class RetryLogicConfigModel {
        List<String> blackListWhenGetNotSure;
        List<String> blackListWhenGetReachGlb;
        List<String> blackListWhenPostNotSure;
        List<String> whiteListWhenPostReachGlb;
    }
}
