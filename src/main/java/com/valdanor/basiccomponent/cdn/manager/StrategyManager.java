/*
 * Decides how a failed CDN fetch is retried: it classifies error codes against the exception-code
 * strategy's lists and builds a replacement URL from the total strategy, first by swapping in a
 * weighted-random enabled backup domain, then a random IP over plain http. resolveCdnUrl ties
 * these steps together, and the backup path asks FetcherRecordManager to skip disabled domains.
 * Lookups per origin domain are cached in backupCache and ipListCache; the first cache miss
 * registers the singleton as a config listener, and onConfigUpdated empties both caches so the
 * next lookup rereads the strategy. It also supplies retry and failure thresholds, with fixed
 * defaults when config is missing.
 */
package com.valdanor.basiccomponent.cdn.manager;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.util.RandomSelector;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.basiccomponent.cdn.model.Backup;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.ExceptionCodeStrategy;
import com.valdanor.basiccomponent.cdn.model.IpDowngradeAddress;
import com.valdanor.basiccomponent.cdn.model.RetryInfo;
import com.valdanor.basiccomponent.cdn.model.SpecialRetryInfo;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.http.util.HttpErrorCodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class StrategyManager implements CdnConfigManager.CdnConfigListener {
    /**
     * Maps origin domain to its matched IP list; the private constructor leaves InstanceHolder's
     * object as the only instance, so this behaves like the static backupCache.
     */
    private final Map<String, List<String>> ipListCache = new ConcurrentHashMap<>();
    private static StrategyManager strategyMgr = null;
    private static final Map<String, Backup> backupCache = new ConcurrentHashMap<>();
    /**
     * Set once pickIpUrl or pickBackupUrl adds the listener; without that registration nothing
     * here would clear the caches when config changes.
     */
    private static boolean cdnStrategySwitchRegister = false;

    /**
     * Every is* code check reads the current exception-code strategy on each call and tests
     * membership in one list; a missing strategy, null list or empty list answers false.
     */
    public static boolean isIgnoreCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getIgnoreCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }

    public static boolean isDowngradeCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getDowngradeCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }

    public static boolean isUseHttpCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getUseHttpCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }

    public static boolean isJustRetryCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getJustRetryCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }

    public static boolean isRemoveQueryCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getRemoveQueryCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }

    public static boolean isEvictClosedConnectionsCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getEvictClosedConnectionsCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }

    public static boolean isApnWapCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeList = strategy.getApnWapCodeList();
            if (codeList != null && SafeCollections.listSize(codeList) > 0) {
                return codeList.contains(code);
            }
        }

        return false;
    }


    private StrategyManager() {
    }

    /**
     * The holder's class initializer creates the object once; the strategyMgr field only shortcuts
     * later calls.
     */
    public static StrategyManager getInstance() {
        if (strategyMgr == null) {
            strategyMgr = InstanceHolder.getInstance();
        }
        return strategyMgr;
    }

    public static class InstanceHolder {
        private static final StrategyManager holder = new StrategyManager();

        public static StrategyManager getInstance() {
            return holder;
        }
    }

    /**
     * Finds the IP list for originDomain, from cache or by scanning the IP strategy, and passes it
     * to pickIpFromList; the flag is false, with url unchanged, when no entry matches or no usable
     * IP remains.
     */
    public Pair<Boolean, String> pickIpUrl(String url, String srcDomain, List<String> hasGiveUpIps,
                                           String originDomain) {
        if (SafeCollections.mapGet(ipListCache, originDomain) != null) {
            final List<String> ipAddressList = SafeCollections.mapGet(ipListCache, originDomain);
            return pickIpFromList(url, srcDomain, ipAddressList, hasGiveUpIps);
        }

        if (!cdnStrategySwitchRegister) {
            CdnConfigManager.getInstance().addListener(this);
            cdnStrategySwitchRegister = true;
        }

        //从本地获取IP降级地址列表
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        if (strategy == null) {
            return new Pair<>(false, url);
        }

        List<IpDowngradeAddress> ipDowngradeAddresses = strategy.getIpStrategy();
        if (ipDowngradeAddresses != null && SafeCollections.listSize(ipDowngradeAddresses) != 0) {
            Iterator<IpDowngradeAddress> iterator = SafeCollections.iterator(ipDowngradeAddresses);
            while (iterator.hasNext()) {
                IpDowngradeAddress ipDowngradeAddress = iterator.next();
                if (ipDowngradeAddress == null) {
                    continue;
                }
                final String domain = ipDowngradeAddress.getDomain();
                final int matchType = ipDowngradeAddress.getMatchType();
                final List<String> ipAddressList = ipDowngradeAddress.getIpList();
                //注意当前是origin domain
                if (domain != null && ipAddressList != null && SafeCollections.listSize(ipAddressList) != 0) {
                    // Match type 0 compares strings exactly; type 1 treats the configured domain
                    // as a regular expression that must match all of originDomain, since
                    // Pattern.matches is anchored. Other types are skipped. The first match is
                    // cached, so later entries for that origin are not consulted until the config
                    // changes.
                    if (matchType == 0 && (SafeCollections.stringEquals(domain, originDomain))) {
                        SafeCollections.mapPut(ipListCache, originDomain, ipAddressList);
                        return pickIpFromList(url, srcDomain, ipAddressList, hasGiveUpIps);
                    } else if (matchType == 1 && Pattern.matches(domain, originDomain)) {
                        SafeCollections.mapPut(ipListCache, originDomain, ipAddressList);
                        return pickIpFromList(url, srcDomain, ipAddressList, hasGiveUpIps);
                    }
                }
            }

            return new Pair<Boolean, String>(false, url);
        } else {
            return new Pair<Boolean, String>(false, url);
        }
    }


    private static Pair<Boolean, String> pickIpFromList(String url, String srcDomain, List<String> ipAddressList,
                                                        List<String> hasGiveUpIps) {
            //如果尝试过的域名中包含当前的就跳过不重试
       List<String> allCandidateList = new ArrayList<>();
        Iterator<String> iterator = SafeCollections.iterator(ipAddressList);
        while (iterator.hasNext()) {
            String ipAddress = iterator.next();
            if (ipAddress == null) {
                continue;
            }
            if (hasGiveUpIps != null && hasGiveUpIps.contains(ipAddress)) {
                continue;
            }

            allCandidateList.add(ipAddress);
        }


        int candidateCount = SafeCollections.listSize(allCandidateList);
        if (candidateCount == 0) {
            return new Pair<>(false, url);
        }

        int randomIndex = RandomSelector.getInstance().nextIndex(candidateCount);
        String candidateStr = SafeCollections.listGet(allCandidateList, randomIndex);
        if (candidateStr != null) {
            String realUrl = url;
            if (url.startsWith("https://")) {
                realUrl = url.replace("https://", "http://");
            }
            String backup = UrlUtil.replaceHost(realUrl, srcDomain, candidateStr);
            return new Pair<>(true, backup);
        } else {
            return new Pair<>(false, url);
        }
    }


    /**
     * A candidate must differ from srcDomain, be absent from hasGiveUpDomains and pass
     * checkDomainEnabled, which also counts toward an upgrade probe for each disabled backup it
     * sees. Weights are read at the same index i from the backup weight list, so the two
     * configured lists must line up entry by entry.
     */
    private Pair<Boolean, String> pickBackupDomain(String detectKey, String url, String srcDomain, Backup backupSet,
                                                   List<String> hasGiveUpDomains) {
        List<String> backupDomainList = backupSet.getBackupDomainList();
        List<String> candidateBackupDomainList = new ArrayList<>();
        List<Integer> candidateWeightList = new ArrayList<>();

        for (int i = 0; i < SafeCollections.listSize(backupDomainList); i++) {
            String domain2Replace = SafeCollections.listGet(backupDomainList, i);
            if (domain2Replace != null) {
                if (!(SafeCollections.stringEquals(srcDomain, domain2Replace)) &&
                        (hasGiveUpDomains == null || !hasGiveUpDomains.contains(domain2Replace)) //在已算重试中不存在
                        && FetcherRecordManager.checkDomainEnabled(detectKey, domain2Replace)) {
                    candidateBackupDomainList.add(domain2Replace);
                    candidateWeightList.add(NullUnboxGuard
                            .unboxInteger(SafeCollections.listGet(backupSet.getBackupWeightList(), i)));
                }
            }
        }

        int candidateCount = SafeCollections.listSize(candidateBackupDomainList);
        // 不存在需要替换域名
        if (candidateCount == 0) {
            return new Pair<>(false, url);

        } else if (candidateCount == 1) {

            // A single candidate is used without consulting its weight.
            int firstValidIndex = 0;
            String validBackUpDomain = SafeCollections.listGet(candidateBackupDomainList, firstValidIndex);
            if (validBackUpDomain != null) {
                String backup = UrlUtil.replaceHost(url, srcDomain, validBackUpDomain);
                return new Pair<>(true, backup);
            }
        } else {
            // Weighted pick over the candidates; an index outside the candidate range falls back
            // to a uniform pick. Unlike the IP path, the scheme of url is kept.
            int selectedIndex = RandomSelector.getInstance().selectByWeight(candidateWeightList, false);

            if (selectedIndex < 0 || selectedIndex >= candidateCount) {
                selectedIndex = RandomSelector.getInstance().nextIndex(candidateCount);
            }

            String realBackDomain = SafeCollections.listGet(candidateBackupDomainList, selectedIndex);
            if (realBackDomain != null) {
                String backup = UrlUtil.replaceHost(url, srcDomain, realBackDomain);
                return new Pair<>(true, backup);
            }
        }

        // 不做任何的替换，原样返回
        return new Pair<>(false, url);
    }


    /**
     * Matches backup entries only by exact equality with originDomain, skipping entries with no
     * backup domains; the first match is cached and used.
     */
    public Pair<Boolean, String> pickBackupUrl(String detectKey, String url, String srcDomain, List<String> hasGiveUpDomains,
                                               String originDomain) {
        Backup backupSet = SafeCollections.mapGet(backupCache, originDomain);
        if (backupSet != null) {
            return pickBackupDomain(detectKey, url, srcDomain, backupSet, hasGiveUpDomains);
        }

        if (!cdnStrategySwitchRegister) {
            CdnConfigManager.getInstance().addListener(this);
            cdnStrategySwitchRegister = true;
        }

        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();

        if (strategy == null) {
            return new Pair<>(false, url);
        }

        List<Backup> backupSetList = strategy.getBackupStrategy();

        if (backupSetList == null || SafeCollections.listSize(backupSetList) == 0) {
            return new Pair<>(false, url);
        }

        Iterator<Backup> iterator = SafeCollections.iterator(backupSetList);
        while (iterator.hasNext()) {
            Backup backup = iterator.next();
            if (backup == null) {
                continue;
            }
            //注意当前存在映射关系
            String realHost = backup.getDomain();
            List<String> backupDomains = backup.getBackupDomainList();

            if (realHost != null && SafeCollections.listSize(backupDomains) != 0 && (SafeCollections.stringEquals(originDomain, realHost))) {
                SafeCollections.mapPut(backupCache, originDomain, backup);
                return pickBackupDomain(detectKey, url, srcDomain, backup, hasGiveUpDomains);
            }
        }

        return new Pair<>(false, url);
    }

    /**
     * Fallback order: if the downgrade-use-IP check on downgradeUseIpCheck passes, ipUrl is used
     * at once; otherwise a backup domain, then an IP from the IP strategy, and finally ipUrl.
     * triedDomains is the give-up list for both backup domains and IPs, and must be non-null in
     * the first branch because its toString is logged.
     */
    public String resolveCdnUrl(String detectKey, String srcUrl, String srcDomain, List<String> triedDomains, List<Integer> downgradeUseIpCheck,
                                String ipUrl, String originDomain) {
        String downgradeUrl;
        // 是否需要降级使用IP
        if (HttpErrorCodes.isDowngradeUseIp(downgradeUseIpCheck)) {
            downgradeUrl = ipUrl;
            Logger2.info("Cdn.StrategyManager", "requestedDomainList:" + triedDomains.toString() + ", downgrade but use " +
                    "redirectUrl:" + ipUrl);
        } else {
            Pair<Boolean, String> backupUrlInfo = pickBackupUrl(detectKey, srcUrl, srcDomain, triedDomains, originDomain);

            // 是否需要降级使用backup
            if (NullUnboxGuard.unboxBoolean(backupUrlInfo.first)) {
                downgradeUrl = backupUrlInfo.second;
            } else {
                // 是否需要降级使用IP
                Pair<Boolean, String> ipUrlResult = pickIpUrl(srcUrl, srcDomain, triedDomains, originDomain);
                if (NullUnboxGuard.unboxBoolean(ipUrlResult.first)) {
                    downgradeUrl = ipUrlResult.second;
                } else {
                    //还是返回最终的信息
                    downgradeUrl = ipUrl;
                }
            }
        }

        return downgradeUrl;
    }

    /**
     * True when the host string appears in the configured IP address list; FetcherRecordManager
     * uses this to skip health tracking for such hosts.
     */
    public static boolean isInCdnDomainList(String domain) {
        return CdnConfigManager.getInstance().getIpAddresses().contains(domain);
    }

    /**
     * Returns the configured retry count plus one, the total number of attempts. Example:
     * retryThreshold 3 gives 4, the same value returned when no strategy or retry info exists. An
     * entry with platform 1 or 3 whose domain list contains originDomain overrides this with its
     * own threshold plus one; the first such entry wins.
     */
    public static int getRetryThreshold(String originDomain) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        if (strategy == null) {
            return 4;
        }
        RetryInfo retryInfo = strategy.getRetryInfo();
        if (retryInfo == null) {
            return 4;
        }

        int totalRetryThreshold = retryInfo.getRetryThreshold() + 1;

        List<SpecialRetryInfo> specialRetryInfoList = retryInfo.getSpecialRetryInfoList();

        if (specialRetryInfoList != null && SafeCollections.listSize(specialRetryInfoList) != 0) {
            Iterator<SpecialRetryInfo> iterator = SafeCollections.iterator(specialRetryInfoList);
            while (iterator.hasNext()) {
                SpecialRetryInfo specialRetryInfo = iterator.next();
                if (specialRetryInfo == null) {
                    continue;
                }

                boolean isValidSystem =
                        specialRetryInfo.getPlatform() == 1 || specialRetryInfo.getPlatform() == 3;
                if (isValidSystem) {
                    List<String> domainList = specialRetryInfo.getDomainList();
                    if (domainList != null && domainList.contains(originDomain)) {
                        int spcRetryThreshold = specialRetryInfo.getRetryThreshold() + 1;

                        return spcRetryThreshold;
                    }
                }
            }
        }


        return totalRetryThreshold;
    }

    /**
     * Inverse of the is* checks: a code is reported unless it is in the no-report list, so missing
     * or empty config means every code is reported.
     */
    public static boolean shouldReportMarmotCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeReportList = strategy.getNoReportMarmotCodeList();
            if (codeReportList != null && SafeCollections.listSize(codeReportList) != 0) {
                return !codeReportList.contains(code);
            }
        }

        return true;
    }

    public static boolean shouldReportCmtCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> codeReportList = strategy.getNoReportCmtCodeList();
            if (codeReportList != null && SafeCollections.listSize(codeReportList) != 0) {
                return !codeReportList.contains(code);
            }
        }

        return true;
    }

    /**
     * The configured value is returned unchecked, even zero or negative; 5 applies only when no
     * total strategy is loaded.
     */
    public static int getFailedCountThreshold() {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        if (strategy != null) {
            int failedCountThreshold = strategy.getFailedCountThreshold();

            return failedCountThreshold;
        }

        return 5;
    }

    /**
     * Number of checkDomainEnabled queries tolerated on a disabled domain before an upgrade probe;
     * 50 without a total strategy, otherwise the configured value unchecked.
     */
    public static int getDowngradeCountThreshold() {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        if (strategy != null) {
            return strategy.getDowngradeCountThreshold();
        }

        return 50;
    }

    /**
     * Unlike getFailedCountThreshold, a configured value of zero or below is replaced by 5.
     */
    public static int getApnWapFailedCountThreshold() {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            int downgradeCountThreshold = strategy.getApnWapFailedCountThreshold();
            if (downgradeCountThreshold > 0) {
                return downgradeCountThreshold;
            }
        }

        return 5;
    }

    // 按配置的域名映射替换URL中的host，无映射时原样返回
    public static String replaceWithCachedDomain(String host, String originUrl) {
        String targetHost = SafeCollections.mapGet(CdnConfigManager.getInstance().getDomainFirmMap(), host);
        if (targetHost == null) {
            return originUrl;
        }
        return UrlUtil.replaceHost(originUrl, host, targetHost);
    }

    @Override
    public void onConfigUpdated() {
        // Emptying both caches makes the next pickBackupUrl or pickIpUrl call rescan the new
        // strategy; the listener registration itself stays in place.
        backupCache.clear();
        ipListCache.clear();
    }

    @Override
    public String getListenerName() {
        return "StrategyManager";
    }
}
