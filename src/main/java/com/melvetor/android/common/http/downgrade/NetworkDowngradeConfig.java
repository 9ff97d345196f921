/*
 * Holds one instance's downgrade configuration model, dynamic ratio set and test time window, plus
 * a debug time window shared by every instance. Updates run under the instance lock. A new model
 * replaces the current one only when its version differs or the current one has no time list; a
 * new ratio set is stored only when it differs field by field. Each accepted change posts a
 * notification that calls the registered listeners later on the handler.
 * getMostRecentDowngradeExpireTime picks the window that applies now and returns its end, or -1.
 * The nested classes map the JSON configuration fields through Gson SerializedName keys.
 */
package com.melvetor.android.common.http.downgrade;

import com.melvetor.android.common.cmt.CmtReporter;
import com.melvetor.android.common.http.downgrade.report.DowngradeReportKey;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.thread.handler.HandlerProvider;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class NetworkDowngradeConfig {
    private static int defaultTimeWindow = 10*1000;
    /**
     * Static, so one value governs every instance; it is only read here.
     */
    private static DebugTimeWindow debugTimeWindow;
    /**
     * Iterated in notifyConfigChange on the handler, outside the instance lock.
     */
    private List<ConfigChangeListener> configChangeListeners;
    /**
     * Consulted second in getMostRecentDowngradeExpireTime, and only while no debug window is
     * enabled.
     */
    private TimeDelta testValidTime = null;
    /**
     * Starts as an empty model whose validTimeDeltaList is null, so the first non-null model
     * passed to updateDowngradeConfigModel always replaces it.
     */
    private DowngradeConfigModel config = new DowngradeConfigModel();
    /**
     * Null until the first update; equals(null) returns false, so the first non-null ratio set is
     * always stored and triggers a notification.
     */
    private DynamicDowngradeRatio dynamicRatio;
    private int lastConfigVersion = -1;

    /**
     * Posting means listeners run after the synchronized update method has returned and released
     * the lock; each non-null listener is called once per posted notification, and null entries
     * are logged and skipped.
     */
    private void notifyConfigChange() {
        PLog.i("NetworkDowngradeConfig", "onConfigChange before async");
        HandlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (NetworkDowngradeConfig.this.configChangeListeners != null && !NetworkDowngradeConfig.this.configChangeListeners.isEmpty()) {
                    Iterator iterator = NetworkDowngradeConfig.this.configChangeListeners.iterator();

                    while(iterator.hasNext()) {
                        ConfigChangeListener l = (ConfigChangeListener)iterator.next();
                        if (l != null) {
                            PLog.i("NetworkDowngradeConfig", "onConfigChange l:%s", l);
                            l.onConfigChange();
                        } else {
                            PLog.e("NetworkDowngradeConfig", "onConfigChange but listener is null");
                        }
                    }
                } else {
                    PLog.i("NetworkDowngradeConfig", "onConfigChange but configChangeListeners emtpy.");
                }

            }
        });
    }

    /**
     * Passing null clears the test window, so lookups fall through to the configured list.
     */
    synchronized void setTestValidTime(TimeDelta testDelta) {
        PLog.i("NetworkDowngradeConfig", "setTestValidTime %s", testDelta);
        this.testValidTime = testDelta;
    }

    /**
     * A null model is ignored. A model with the same version as a current model that has a time
     * list is kept out, even if its other fields differ: current version 3 and new version 3 keep
     * the old model, while new version 4 replaces it, reports and notifies.
     */
    synchronized void updateDowngradeConfigModel(DowngradeConfigModel newconfig) {
        PLog.i("NetworkDowngradeConfig", "updateDowngradeConfigModel old:%s \t ----- \t new:%s", this.config, newconfig);
        if (newconfig == null) {
            return;
        }
        // A null rewrite list is only logged; it does not stop the model from being applied.
        if (newconfig.rewriteRequetList == null) {
            PLog.i("NetworkDowngradeConfig", "config.rewriteRequetList is null");
        }
        if (this.config == null || this.config.validTimeDeltaList == null || newconfig.version != this.config.version
                ) {
            this.config = newconfig;
            // The report key is the base key text followed by the version number, for example the
            // base then "4", with a count of 1.
            CmtReporter.getInstance().report(90143, DowngradeReportKey.ConfigVersionChangeReportKeyBase.getKey() + newconfig.version, 1, true);
            notifyConfigChange();
        }
    }

    /**
     * A null ratio set is logged and ignored; an equal set, compared across all eight fields,
     * changes nothing and sends no notification.
     */
    synchronized void updateDynamicDowngradeRatio(DynamicDowngradeRatio ratio) {
        if (ratio == null) {
            PLog.e("NetworkDowngradeConfig", "ratio is null");
        } else {
            if (!ratio.equals(this.dynamicRatio)) {
                PLog.i("NetworkDowngradeConfig", "dynamicDowngradeRatio update, old:%s, new:%s", this.dynamicRatio, ratio);
                this.dynamicRatio = ratio;
                this.notifyConfigChange();
            }

        }
    }

    // An enabled debug time window takes precedence over the configured time deltas.
    synchronized long getMostRecentDowngradeExpireTime() {
        // Read once so every comparison below uses the same instant.
        long now = TimeStamp.getCurrentTime();
        // debugTimeWindow is static, so it applies to every instance. When it is null or disabled,
        // the test window and then the configured list are used instead.
        if (debugTimeWindow != null && debugTimeWindow.enabled) {
            // Bounds are inclusive; while the debug window is enabled, a time outside it returns
            // -1 even if the test window or the configured list would match.
            if (debugTimeWindow.start <= now && now <= debugTimeWindow.end) {
                PLog.i("NetworkDowngradeConfig", "getMostRecentDowngradeExpireTime debug time hit");
                return debugTimeWindow.end;
            } else {
                PLog.i("NetworkDowngradeConfig", "getMostRecentDowngradeExpireTime debug time miss");
                return -1L;
            }
        } else if (this.testValidTime != null && this.testValidTime.start <= now && now <= this.testValidTime.end) {
            PLog.i("NetworkDowngradeConfig", "getMostRecentDowngradeExpireTime test time hit");
            return this.testValidTime.end;
        } else if (this.config != null && this.config.validTimeDeltaList != null) {
            // Returns the end of the first non-null delta, in list order, that contains now, not
            // the latest-ending one: with [{0,100},{50,200}] and now 60 the result is 100. An
            // empty list or no match gives -1.
            Iterator iterator = this.config.validTimeDeltaList.iterator();

            TimeDelta delta;
            do {
                if (!iterator.hasNext()) {
                    return -1L;
                }

                delta = (TimeDelta)iterator.next();
            } while(delta == null || delta.start > now || now > delta.end);

            return delta.end;
        } else {
            PLog.w("NetworkDowngradeConfig", "getMostRecentDowngradeExpireTime but null");
            return -1L;
        }
    }

    /**
     * The equals and hashCode methods use the same eight ints, so equal ratio sets hash alike;
     * equals is what updateDynamicDowngradeRatio uses to detect a change.
     */
    static final class DynamicDowngradeRatio {
        public int dynamicGlobalHTTPOnlyRatio;
        public int dynamicTitanNonSecureRatio;
        public int dynamicApiRejectRatio;
        public int dynamicExtendApiRejectRatio;
        public int dynamicApiRedirectLocalRatio;
        public int dynamicApiRedirectCDNRatio;
        public int dynamicH5RedirectLocalRatio;
        public int dynamicH5RedirectCDNRatio;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                DynamicDowngradeRatio that = (DynamicDowngradeRatio)o;
                if (this.dynamicGlobalHTTPOnlyRatio != that.dynamicGlobalHTTPOnlyRatio) {
                    return false;
                } else if (this.dynamicTitanNonSecureRatio != that.dynamicTitanNonSecureRatio) {
                    return false;
                } else if (this.dynamicApiRejectRatio != that.dynamicApiRejectRatio) {
                    return false;
                } else if (this.dynamicExtendApiRejectRatio != that.dynamicExtendApiRejectRatio) {
                    return false;
                } else if (this.dynamicApiRedirectLocalRatio != that.dynamicApiRedirectLocalRatio) {
                    return false;
                } else if (this.dynamicApiRedirectCDNRatio != that.dynamicApiRedirectCDNRatio) {
                    return false;
                } else if (this.dynamicH5RedirectLocalRatio != that.dynamicH5RedirectLocalRatio) {
                    return false;
                } else {
                    return this.dynamicH5RedirectCDNRatio == that.dynamicH5RedirectCDNRatio;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination; the ints may overflow and wrap, which hashCode
            // tolerates.
            int result = this.dynamicGlobalHTTPOnlyRatio;
            result = 31 * result + this.dynamicTitanNonSecureRatio;
            result = 31 * result + this.dynamicApiRejectRatio;
            result = 31 * result + this.dynamicExtendApiRejectRatio;
            result = 31 * result + this.dynamicApiRedirectLocalRatio;
            result = 31 * result + this.dynamicApiRedirectCDNRatio;
            result = 31 * result + this.dynamicH5RedirectLocalRatio;
            result = 31 * result + this.dynamicH5RedirectCDNRatio;
            return result;
        }

        @Override
        public String toString() {
            return "DynamicDowngradeRatio{dynamicGlobalHTTPOnlyRatio=" + this.dynamicGlobalHTTPOnlyRatio + ", dynamicTitanNonSecureRatio=" + this.dynamicTitanNonSecureRatio + ", dynamicApiRejectRatio=" + this.dynamicApiRejectRatio + ", dynamicExtendApiRejectRatio=" + this.dynamicExtendApiRejectRatio + ", dynamicApiRedirectLocalRatio=" + this.dynamicApiRedirectLocalRatio + ", dynamicApiRedirectCDNRatio=" + this.dynamicApiRedirectCDNRatio + ", dynamicH5RedirectLocalRatio=" + this.dynamicH5RedirectLocalRatio + ", dynamicH5RedirectCDNRatio=" + this.dynamicH5RedirectCDNRatio + '}';
        }
    }

    /**
     * One request rule as parsed from JSON. queryConditionList is typed List<Object>, so Gson
     * leaves its elements as generic maps and values rather than QueryItem objects.
     */
    final class RequestDescribeItem {
        @SerializedName("Method")
        public String method;
        @SerializedName("URI")
        public String uri;
        @SerializedName("ReplaceURI")
        public String replaceUri;
        @SerializedName("NewInstallHit")
        public int newInstallHit;
        @SerializedName("QueryConditionList")
        public List<Object> queryConditionList;
        @SerializedName("MatchCondition")
        public MatchCondition matchCondition;
        @SerializedName("IgnoreAllQuery")
        public boolean ignoreAllQuery;
        @SerializedName("RemainQueryKey")
        public List<String> remainQueryKey;
        @SerializedName("IgnoreQueryKey")
        public List<String> ignoreQueryKey;
        @SerializedName("RandomParam")
        public RandomParam randomParam;
        @SerializedName("QueryKeyReplaceMap")
        public Map<String, String> queryKeyReplaceMap;
        @SerializedName("NeedSortQuery")
        public boolean needSortQuery;
        @SerializedName("SpecialRatio")
        public int specialRatio;
        @SerializedName("AddQueryMap")
        public Map<String, String> addQueryMap;

        @Override
        public String toString() {
            return "RequestDescribeItem{method='" + this.method + '\'' + ", uri='" + this.uri + '\'' + ", replaceUri='" + this.replaceUri + '\'' + ", newInstallHit=" + this.newInstallHit + ", queryConditionList=" + this.queryConditionList + ", matchCondition=" + this.matchCondition + ", ignoreAllQuery=" + this.ignoreAllQuery + ", remainQueryKey=" + this.remainQueryKey + ", ignoreQueryKey=" + this.ignoreQueryKey + ", randomParam=" + this.randomParam + ", queryKeyReplaceMap=" + this.queryKeyReplaceMap + ", needSortQuery=" + this.needSortQuery + ", specialRatio=" + this.specialRatio + ", addQueryMap=" + this.addQueryMap + '}';
        }
    }

    final class MatchCondition {
        @SerializedName("MatchConditionItems")
        public List<Object> matchConditionItems;
        @SerializedName("Predicate")
        public int predicate;

        @Override
        public String toString() {
            return "MatchConditon{matchConditionItems=" + this.matchConditionItems + ", predicate=" + this.predicate + '}';
        }
    }

    final class QueryItem {
        @SerializedName("QueryKey")
        public String queryKey;
        @SerializedName("QueryValues")
        public List<String> queryValues;
        @SerializedName("ReverseMatch")
        public boolean reverseMatch;

        @Override
        public String toString() {
            return "QueryItem{queryKey='" + this.queryKey + '\'' + ", queryValues=" + this.queryValues + ", reverseMatch=" + this.reverseMatch + '}';
        }
    }

    final class RandomParam {
        @SerializedName("Type")
        public String type;
        @SerializedName("Key")
        public String key;
        @SerializedName("Mod")
        public int mod;

        @Override
        public String toString() {
            return "RandomParam{type='" + this.type + '\'' + ", key='" + this.key + '\'' + ", mod=" + this.mod + '}';
        }
    }

    /**
     * start and end are compared with TimeStamp.getCurrentTime() using inclusive bounds, so both
     * must be in that clock's unit.
     */
    final class TimeDelta {
        @SerializedName("Start")
        long start;
        @SerializedName("End")
        long end;

        @Override
        public String toString() {
            return "TimeDelta{start=" + this.start + ", end=" + this.end + '}';
        }
    }

    /**
     * Only version and validTimeDeltaList are inspected by updateDowngradeConfigModel; once a time
     * list exists, changing any other field without changing version has no effect.
     */
    final class DowngradeConfigModel {
        @SerializedName("Version")
        public int version;
        @SerializedName("ValidTimeDeltaList")
        public List<TimeDelta> validTimeDeltaList;
        @SerializedName("GlobalHTTPOnlyRatio")
        public int globalHTTPOnlyRatio;
        @SerializedName("GlobalHTTPOnlyHostList")
        public List<String> globalHTTPOnlyHostList;
        @SerializedName("TitanNonSecureRatio")
        public int titanNonSecureRatio;
        @SerializedName("ApiRejectRatio")
        public int apiRejectRatio;
        @SerializedName("ApiRejectList")
        public List<RequestDescribeItem> apiRejectlist;
        @SerializedName("ExtendApiRejectRatio")
        public int extendApiRejectRatio;
        @SerializedName("ExtendApiRejectList")
        public List<RequestDescribeItem> extendApiRejectlist;
        @SerializedName("ApiRedirectLocalRatio")
        public int apiRedirectLocalRatio;
        @SerializedName("ApiRedirectLocalList")
        public List<RequestDescribeItem> apiRedirectLocalList;
        @SerializedName("ApiRedirectCDNRatio")
        public int apiRedirectCDNRatio;
        @SerializedName("ApiRedirectCDNHostCandidates")
        public List<String> apiRedirectCDNHostCandidates;
        @SerializedName("ApiRedirectCDNList")
        public List<RequestDescribeItem> apiRedirectCDNList;
        @SerializedName("H5RedirectLocalRatio")
        public int h5RedirectLocalRatio;
        @SerializedName("H5RedirectLocalNoActivityRatio")
        public int h5RedirectLocalNoActivityRatio;
        @SerializedName("H5RedirectLocalList")
        public List<RequestDescribeItem> h5RedirectLocalList;
        @SerializedName("H5RedirectCDNRatio")
        public int h5RedirectCDNRatio;
        @SerializedName("H5RedirectCDNNoActivityRatio")
        public int h5RedirectCDNNoActivityRatio;
        @SerializedName("H5RedirectCDNHostCandidates")
        public List<String> h5RedirectCDNHostCandidates;
        @SerializedName("H5RedirectCDNList")
        public List<RequestDescribeItem> h5RedirectCDNList;
        /**
         * The JSON key is "RewriteRequestList" while the field is rewriteRequetList; renaming the
         * field is harmless only while this annotation keeps the key.
         */
        @SerializedName("RewriteRequestList")
        public List<RequestDescribeItem> rewriteRequetList;
        @SerializedName("ApiFallbackRatio")
        public int apiFallbackRatio;
        @SerializedName("H5FallbackRatio")
        public int h5FallbackRatio;
        @SerializedName("H5FallbackList")
        public List<RequestDescribeItem> h5FallbackList;
        @SerializedName("H5FallbackHostCandidates")
        public List<String> h5FallbackHostCandidates;

        @Override
        public String toString() {
            return "DowngradeConfigModel{version=" + this.version + ", validTimeDeltaList=" + this.validTimeDeltaList + ", globalHTTPOnlyRatio=" + this.globalHTTPOnlyRatio + ", globalHTTPOnlyHostList=" + this.globalHTTPOnlyHostList + ", titanNonSecureRatio=" + this.titanNonSecureRatio + ", apiRejectRatio=" + this.apiRejectRatio + ", apiRejectlist=" + this.apiRejectlist + ", extendApiRejectRatio=" + this.extendApiRejectRatio + ", extendApiRejectlist=" + this.extendApiRejectlist + ", apiRedirectLocalRatio=" + this.apiRedirectLocalRatio + ", apiRedirectLocalList=" + this.apiRedirectLocalList + ", apiRedirectCDNRatio=" + this.apiRedirectCDNRatio + ", apiRedirectCDNHostCandidates=" + this.apiRedirectCDNHostCandidates + ", apiRedirectCDNList=" + this.apiRedirectCDNList + ", h5RedirectLocalRatio=" + this.h5RedirectLocalRatio + ", h5RedirectLocalNoActivityRatio=" + this.h5RedirectLocalNoActivityRatio + ", h5RedirectLocalList=" + this.h5RedirectLocalList + ", h5RedirectCDNRatio=" + this.h5RedirectCDNRatio + ", h5RedirectCDNNoActivityRatio=" + this.h5RedirectCDNNoActivityRatio + ", h5RedirectCDNHostCandidates=" + this.h5RedirectCDNHostCandidates + ", h5RedirectCDNList=" + this.h5RedirectCDNList + ", rewriteRequetList=" + this.rewriteRequetList + ", apiFallbackRatio=" + this.apiFallbackRatio + ", h5FallbackRatio=" + this.h5FallbackRatio + ", h5FallbackList=" + this.h5FallbackList + ", H5FallbackHostCandidates=" + this.h5FallbackHostCandidates + '}';
        }
    }

}
