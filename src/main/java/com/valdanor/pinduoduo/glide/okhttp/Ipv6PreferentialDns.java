/*
 * Resolves image hostnames for OkHttp, preferring HTTP DNS answers that put at most one IPv6
 * address ahead of the IPv4 addresses, and falling back to the system resolver. lookupWithIpType
 * first short-circuits CDN-listed hosts. It then asks shouldDowngradeIpv4 whether past failures
 * for the host call for an IPv4-only HTTP DNS query, and otherwise runs lookupHttpDns. A null
 * result or an UnknownHostException from either path sends control to lookupLocalDns, which runs
 * the system lookup on a pool thread under a configurable timeout and may reorder the answer so
 * both address families fill the first two slots. When the OkHttp request carries an
 * ImageLoadRecord, it receives the IP stack and a label naming the source that answered.
 */
package com.valdanor.pinduoduo.glide.okhttp;

import com.bumptech.glide.util.Clock;

import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.monitor.CdnCounter;
import com.valdanor.basiccomponent.cdn.util.RandomSelector;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DnsNetworkState;
import com.valdanor.pinduoduo.basekit.http.dns.DomainInfo;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.basekit.http.dns.model.IPListPackage;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.monitor.ImageReportManager;
import com.valdanor.pinduoduo.glide.monitor.ReportUtil;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.IpTypeDns;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;

class Ipv6PreferentialDns implements IpTypeDns {
    private static final String TAG = "Image.IPV6Dns";

    /**
     * Hosts whose downgrade event has already been reported. Entries are only ever added, never
     * removed, so the mark lasts for the life of this instance.
     */
    private final ConcurrentHashMap<String, Boolean> downgradedHosts = new ConcurrentHashMap<>();

    public Ipv6PreferentialDns() {
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Passes no Call, so no load record is read, loadId stays -1 in logs, and only the address
        // list of the pair is returned.
        return lookupWithIpType(hostname, null).second;
    }

    @Override
    public Pair<DnsDetail, List<InetAddress>> lookupWithIpType(String hostname, Call call) throws UnknownHostException {
        Pair<DnsDetail, List<InetAddress>> result = null;
        ImageLoadRecord imageLoadRecord = null;
        long loadId = -1L;
        // The load record, when tagged on the request, supplies the loadId used in every log line
        // and receives ipStack and the DNS source label.
        if (call != null && call.request() != null) {
            imageLoadRecord = call.request().tag(ImageLoadRecord.class);
            if (imageLoadRecord != null) {
                loadId = imageLoadRecord.loadId;
            }
        }

        // 传入的host本身已可解析为IP时直接返回
        if (StrategyManager.isInCdnDomainList(hostname)) {
            // The hostname itself is wrapped as a one-element list and handed to parseIpList. A
            // non-empty result returns at once with the hard-coded source type and a fresh random
            // id, skipping both HTTP DNS and local DNS. A null or empty result falls through to
            // the normal path.
            List<String> ipList = new ArrayList<>();
            ipList.add(hostname);
            List<InetAddress> inetAddressList = HttpDnsResolver.parseIpList(hostname, ipList, true);
            if (inetAddressList != null && SafeCollections.size(inetAddressList) > 0) {
                Logger2.info(TAG, "lookup with downgrade ip success, loadId:%d, host:%s", loadId, hostname);
                setDnsSource(imageLoadRecord, "alreadyIp");
                return new Pair<>(new DnsDetail(HttpDnsResolver.IpSource.TYPE_FROM_HARD_CODE.getType(), UUID.randomUUID().toString(), new HashMap<String, String>()), inetAddressList);
            }
        }

        int ipStack = DnsNetworkState.getInstance().getIpStack();
        if (imageLoadRecord != null) {
            imageLoadRecord.ipStack = ipStack;
        }

        try {
            // Labelled http before the attempt; if HTTP DNS yields nothing, the label is
            // overwritten with local further down.
            setDnsSource(imageLoadRecord, "http");

            // 按照之前IPv6失败次数做一次降级判断
            if (shouldDowngradeIpv4(loadId, ipStack, hostname)) {
                // The downgrade path runs only the IPv4 HTTP DNS query. When ipStack is 2 that
                // query is skipped and the result is null, which leads to local DNS.
                result = lookupIpv4Downgrade(loadId, ipStack, hostname);
            } else {
                // 正常走HTTPDNS
                result = lookupHttpDns(loadId, ipStack, hostname);
            }
        } catch (UnknownHostException e) {
        }

        // 走LocalDNS
        if (result != null) {
            return result;
        }
        // An UnknownHostException from HTTP DNS is swallowed above, so both an exception and a
        // null result reach this fallback.
        setDnsSource(imageLoadRecord, "local");
        return lookupLocalDns(loadId, hostname, ipStack);
    }

    /**
     * Runs Dns.SYSTEM.lookup on the ImageLocalDns pool and waits on a latch for at most
     * getLocalDnsTimeout milliseconds, so a slow system resolver cannot hold the caller longer
     * than that. The worker reports back through shared holders: results receives the address
     * list, unknownHostE receives the failure, and the latch is released in either case.
     */
    private Pair<DnsDetail, List<InetAddress>> lookupLocalDns(long loadId, String hostname, int ipStack) throws UnknownHostException {
        long start = Clock.now();
        // A CopyOnWriteArrayList, because the pool thread writes it while this thread reads it
        // after the wait.
        List<List<InetAddress>> results = new CopyOnWriteArrayList<>();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // 外部变量不可修改，用数组包装一层
        UnknownHostException[] unknownHostE = {null};
        NoLogRunnable runnable = () -> lookupLocalInto(hostname, results, unknownHostE, countDownLatch);
        Future<?> future = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.ImageLocalDns)
                .submit("IPV6PreferentialDns#localDnsLookup", runnable);

        boolean isInterrupted = false;
        try {
            // 包一层超时返回，即使底层没有TIMEOUT，这里也可以自主控制超时
            countDownLatch.await(GlideOptimizeParams.getInstance().getLocalDnsTimeout(), TimeUnit.MILLISECONDS);
            // Reached after the latch opens or the wait times out; a failure the worker has
            // recorded by then is rethrown as it is.
            if (unknownHostE[0] != null) {
                Logger2.warn(TAG, "localDnsLookup unknownHostE, loadId:%d, ipStack:%d, cost:%d, host:%s", loadId, ipStack, Clock.elapsedSince(start), hostname);
                throw unknownHostE[0];
            }
        } catch (InterruptedException e) {
            isInterrupted = true;
        }

        // Empty results here mean a timeout, an interrupt or an empty answer. A lookup still
        // running is cancelled with interruption, and an interrupt becomes an UnknownHostException
        // straight away.
        if (SafeCollections.size(results) == 0) {
            if (!future.isDone()) {
                // 任务未完成，尝试结束任务
                boolean cancelResult = future.cancel(true);
                Logger2.info(TAG, "localDns future.cancel, loadId:%d, cancelResult:%b, ipStack:%d, host:%s", loadId, cancelResult, ipStack, hostname);
            }
            if (isInterrupted) {
                Logger2.warn(TAG, "localDns isInterrupted loadId:%d, ipStack:%d, cost:%d, host:%s", loadId, ipStack, Clock.elapsedSince(start), hostname);
                throw new UnknownHostException(hostname);
            }
        }

        // Also covers a plain timeout. A late answer from the worker is ignored, because this
        // method has already thrown.
        if (SafeCollections.size(results) < 1) {
            throw new UnknownHostException(hostname);
        }

        // 按协议族对结果重排
        Pair<Boolean, List<InetAddress>> orderResult = reorderLocalIps(SafeCollections.get(results, 0));
        Logger2.info(TAG, "localDns loadId:%d, ipStack:%d, isReorder:%b, cost:%d, host:%s, ipList:%s",
                loadId, ipStack, orderResult.first, Clock.elapsedSince(start), hostname, formatAddresses(orderResult.second));

        // The reordered or original list is returned with the system-DNS source type, a new random
        // id and an empty extra map.
        return new Pair<>(new DnsDetail(HttpDnsResolver.IpSource.TYPE_FROM_DNS.getType(), UUID.randomUUID().toString(), new HashMap<>()), orderResult.second);
    }

    /**
     * Body of the pool task. countDown sits in finally so the waiting thread is released whether
     * the lookup returns or throws, instead of sitting out the full timeout.
     */
    private static void lookupLocalInto(String hostname, List<List<InetAddress>> results, UnknownHostException[] unknownHostE, CountDownLatch countDownLatch) {
        try {
            results.add(Dns.SYSTEM.lookup(hostname));
        } catch (UnknownHostException e) {
            unknownHostE[0] = e;
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Returns a flag telling whether reordering happened, plus the list to use; lists of two or
     * fewer addresses come back untouched. Otherwise it sorts the address strings into two buckets
     * by family and, when both families are present, rebuilds the list as first IPv4, first IPv6,
     * then the remaining IPv4 and IPv6 entries, each capped by retryRouteTimes. Example with
     * retryRouteTimes 3 and raw [v6a, v6b, v4a, v4b]: the buckets are v4=[v4a, v4b] and v6=[v6a,
     * v6b], and the result is (true, [v4a, v6a, v4b, v6b]).
     */
    private Pair<Boolean, List<InetAddress>> reorderLocalIps(List<InetAddress> rawAddresses) {
        if (rawAddresses == null || SafeCollections.size(rawAddresses) <= 2) {
            return new Pair<>(false, rawAddresses);
        }

        long start = Clock.now();

        List<String> ipv4List = new ArrayList<>();
        List<String> ipv6List = new ArrayList<>();
        // Counts only addresses that pass the null and empty checks, so a skipped entry does not
        // change which address counts as first or second.
        int ipIndex = -1;

        // 本地DNS可能返回非常多IP，最多取okhttp重试的个数
        int retryRouteTimes = GlideConfigManager.getInstance().getOkHttpRetryRouteTimes();

        // 标记头2个IP地址的类型
        boolean isFirstIpv6 = false;
        boolean isSecondIpv6 = false;

        for (int i = 0; i < SafeCollections.size(rawAddresses); i++) {
            InetAddress addr = SafeCollections.get(rawAddresses, i);
            if (addr == null || TextUtils.isEmpty(SensitiveApiGuard.getHostAddress(addr))) {
                continue;
            }
            ipIndex += 1;

            // 获取到IP地址
            String ipAddress = SensitiveApiGuard.getHostAddress(addr);

            // 判断并加入到对应的队列
            boolean isIpv6 = IpAddressUtils.isIpv6(ipAddress);
            // isFirstIpv6 is set true when the first usable address is IPv4, and isSecondIpv6 is
            // set true when the second is IPv6. Only when both are true does the early return
            // below fire.
            if (ipIndex == 0) {
                isFirstIpv6 = !isIpv6;
            }
            if (ipIndex == 1) {
                isSecondIpv6 = isIpv6;
            }

            // 如果头2个已经是ipv4在前、ipv6在后，不做重排序
            if (isFirstIpv6 && isSecondIpv6) {
                return new Pair<>(false, rawAddresses);
            }

            if (isIpv6) {
                ipv6List.add(ipAddress);
            } else {
                ipv4List.add(ipAddress);
            }

            // 如果有ipv6，ipv4数量 >= 重试路由次数，退出循环
            if (SafeCollections.size(ipv4List) >= retryRouteTimes
                    && SafeCollections.size(ipv6List) > 0) {
                // Addresses after this point are never bucketed, so a long answer is trimmed here.
                break;
            }
        }

        int intIpv4Size = SafeCollections.size(ipv4List);
        int intIpv6Size = SafeCollections.size(ipv6List);

        // With only one family there is nothing to interleave, so the original list comes back
        // with flag false.
        if (intIpv4Size > 0 && intIpv6Size > 0) {
            List<InetAddress> newList = new ArrayList<>();
            try {
                // 头2个IP是两种协议族，ipv4在前，ipv6在后
                newList.add(InetAddress.getByName(ipv4List.get(0)));
                newList.add(InetAddress.getByName(ipv6List.get(0)));

                // ipv4的最多retryRouteTimes个，剩余ipv6补充
                if (intIpv4Size > 1) {
                    for (int i = 1; i < intIpv4Size; i++) {
                        newList.add(InetAddress.getByName(ipv4List.get(i)));

                        // The check runs after the add, so indexes 1 through retryRouteTimes are
                        // kept. With retryRouteTimes 2 and five IPv4 strings in the bucket, the
                        // output holds v4[0], v4[1] and v4[2].
                        if (i >= retryRouteTimes) {
                            break;
                        }
                    }
                }

                // ipv6的后面IP同样最多retryRouteTimes个
                if (intIpv6Size > 1) {
                    for (int i = 1; i < intIpv6Size; i++) {
                        newList.add(InetAddress.getByName(ipv6List.get(i)));

                        if (i >= retryRouteTimes) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // If any stored string fails getByName, the partial list is dropped and the raw
                // list is used unchanged.
                Logger2.warn(TAG, "reorder localDns ip occur e:" + e);
                return new Pair<>(false, rawAddresses);
            }

            Logger2.debug(TAG, "localDns after reorder, cost:" + Clock.elapsedSince(start));
            return new Pair<>(true, newList);
        }

        return new Pair<>(false, rawAddresses);
    }

    /**
     * Builds an HTTP DNS answer of at most one IPv6 address followed by the IPv4 addresses, or
     * returns null when neither family yields anything. Which DnsCache queries run depends on the
     * IPv6-first flag and on ipStack. The extra maps of the DomainInfo results are merged into the
     * returned DnsDetail.
     */
    private Pair<DnsDetail, List<InetAddress>> lookupHttpDns(long loadId, int ipStack, String hostname) throws UnknownHostException {
        long start = Clock.now();
        Map<String, String> extraMap = new HashMap<>();
        IPListPackage ipList = new IPListPackage();

        // IPv6优先策略Http Dns标识符，只控制Http Dns
        if (GlideAbConfig.getInstance().isIpv6FirstDns() && ipStack != 1 && ipStack != 2) {
            // Flag on and ipStack neither 1 nor 2: a single cache query returns mixed addresses,
            // split here with isIpv6Address, and both halves carry the same expired flag.
            long httpDnsTimeout = GlideOptimizeParams.getInstance().getHttpDnsTimeout();

            DomainInfo domainInfo = DnsCache.getInstance().getDomainInfoWithExpireFlag(
                    hostname, false, false, 2, true, httpDnsTimeout, true);
            if (domainInfo != null) {
                if (!EmptyCheck.isEmpty(domainInfo.ip)) {
                    List<String> ipv6List = new ArrayList<>();
                    List<String> ipv4List = new ArrayList<>();
                    Iterator<String> iterator = SafeCollections.iterator(domainInfo.ip);
                    while (iterator.hasNext()) {
                        String ipStr = iterator.next();
                        if (IpAddressUtils.isIpv6Address(ipStr)) {
                            ipv6List.add(ipStr);
                        } else {
                            ipv4List.add(ipStr);
                        }
                    }

                    ipList.setIpv6(new Pair<>(ipv6List, domainInfo.expired));
                    ipList.setIpv4(new Pair<>(ipv4List, domainInfo.expired));
                }

                if (domainInfo.extraMap != null) {
                    extraMap.putAll(domainInfo.extraMap);
                }
            }
        } else {
            // Otherwise two separate queries run. Each helper skips its own query on one stack: 1
            // skips IPv6 and 2 skips IPv4.
            applyHttpDnsIpv6(ipStack, hostname, ipList, extraMap);
            applyHttpDnsIpv4(ipStack, hostname, ipList, extraMap);
        }
        List<InetAddress> allInetAddress = new ArrayList<>();

        String ipv6Str = "";

        // ipv6实现：HTTPDNS只随机选一个ipv6
        Pair ipv6Pair = ipList.getIpv6();
        if (ipv6Pair != null && ipv6Pair.first != null) {
            List<String> ipv6List = (List<String>) ipv6Pair.first;
            if (SafeCollections.size(ipv6List) > 0) {
                RandomSelector selector = RandomSelector.getInstance();
                // A random index picks one IPv6 string, which is also the value shown in the log
                // line.
                ipv6Str = SafeCollections.get(ipv6List, selector.nextIndex(SafeCollections.size(ipv6List)));

                // Strings failing isValidIp are dropped, so the IPv6 slot can stay empty while
                // IPv4 entries remain.
                InetAddress ipv6 = toInetAddressIfIp(ipv6Str);
                if (ipv6 != null) {
                    allInetAddress.add(ipv6);
                }
            }
        }

        // ipv4实现：可能有多个
        Pair ipv4Pair = ipList.getIpv4();
        List<String> ipv4List = null;
        if (ipv4Pair != null && ipv4Pair.first != null) {
            ipv4List = (List<String>) ipv4Pair.first;
            // IPv4 addresses are appended after the IPv6 one, so any chosen IPv6 address is always
            // first in the list.
            allInetAddress.addAll(HttpDnsResolver.parseIpList(hostname, ipv4List, true));
        }

        if (SafeCollections.size(allInetAddress) > 0) {
            Logger2.info(TAG, "getIPV6 loadId:%d, ipStack:%d, cost:%d, host:%s, ipList:%s",
                    loadId, ipStack, Clock.elapsedSince(start), hostname, formatIpLog(ipv6Str, ipv4List));
            return new Pair<>(new DnsDetail(HttpDnsResolver.IpSource.TYPE_FROM_HTTPDNS.getType(), UUID.randomUUID().toString(), extraMap), allInetAddress);
        }
        // Returns null rather than throwing, so the caller falls through to local DNS.
        return null;
    }

    /**
     * Decides whether to query HTTP DNS for IPv4 only. A null host never downgrades and the force
     * flag always does. Otherwise the host's failure count from CdnCounter is compared with
     * getIpv6FailedCount; with a threshold of 3, a count of 3 downgrades and a count of 2 does
     * not.
     */
    private boolean shouldDowngradeIpv4(long loadId, int ipStack, String hostname) {
        if (hostname == null) {
            return false;
        }

        // 强制降级
        if (GlideAbConfig.getInstance().isForceDowngradeIpv4()) {
            return true;
        }

        long failedCount = CdnCounter.getCount(hostname);
        boolean shouldDowngrade = failedCount >= GlideOptimizeParams.getInstance().getIpv6FailedCount();

        if (shouldDowngrade) {
            Logger2.info(TAG, "downgradeIpv4 loadId:%d, ipStack:%d, failedCount:%d, host:%s", loadId, ipStack, failedCount, hostname);

            // 打点避免重复
            Boolean reported = SafeCollections.get(downgradedHosts, hostname);
            if (reported == null || !NullUnboxGuard.unboxBoolean(reported)) {
                SafeCollections.put(downgradedHosts, hostname, true);

                if (ReportUtil.isCdnEnabled(5, false)) {
                    Map<String, String> tags = new HashMap<>();
                    SafeCollections.put(tags, "hostname", hostname);
                    SafeCollections.put(tags, "failedCount", "" + failedCount);
                    ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -6, tags);
                }
            }
        }

        return shouldDowngrade;
    }

    /**
     * Same shape as lookupHttpDns but with the IPv4 query alone, so no IPv6 address is ever
     * returned. networkType carries the ipStack value; a value of 2 skips the query and the method
     * returns null.
     */
    private Pair<DnsDetail, List<InetAddress>> lookupIpv4Downgrade(long loadId, int networkType, String hostname) throws UnknownHostException {
        long start = Clock.now();
        Map<String, String> extraMap = new HashMap<>();
        IPListPackage ipList = new IPListPackage();

        applyHttpDnsIpv4(networkType, hostname, ipList, extraMap);

        List<InetAddress> allInetAddress = new ArrayList<>();

        List<String> ipv4List = null;
        Pair ipv4Pair = ipList.getIpv4();
        if (ipv4Pair != null && ipv4Pair.first != null) {
            ipv4List = (List<String>) ipv4Pair.first;
            allInetAddress.addAll(HttpDnsResolver.parseIpList(hostname, ipv4List, true));
        }

        if (SafeCollections.size(allInetAddress) > 0) {
            Logger2.info(TAG, "getIPV4Downgrade loadId:%d, ipStack:%d, cost:%d, host:%s, ipList:%s",
                    loadId, networkType, Clock.elapsedSince(start), hostname, formatIpLog("", ipv4List));

            return new Pair<>(new DnsDetail(HttpDnsResolver.IpSource.TYPE_FROM_HTTPDNS.getType(), UUID.randomUUID().toString(), extraMap), allInetAddress);
        }

        return null;
    }

    /**
     * Fills the IPv4 slot of ipList and merges extra data from a possibly expired cache entry,
     * with the wait bounded by the HTTP DNS timeout. A null DomainInfo leaves both the slot and
     * the map untouched.
     */
    private void applyHttpDnsIpv4(int networkType, String hostname, IPListPackage ipList, Map<String, String> extraMap) {
        // 纯IPv6网络
        if (networkType == 2) {
            return;
        }

        long httpDnsTimeout = GlideOptimizeParams.getInstance().getHttpDnsTimeout();
        DomainInfo domainInfo = DnsCache.getInstance().getDomainInfoAllowExpired(
                hostname, false, false, 0, true, httpDnsTimeout);
        if (domainInfo != null) {
            ipList.setIpv4(new Pair<>(domainInfo.ip, domainInfo.expired));

            if (domainInfo.extraMap != null) {
                extraMap.putAll(domainInfo.extraMap);
            }
        }
    }

    /**
     * Mirror of applyHttpDnsIpv4 for the IPv6 slot, skipped when networkType is 1.
     */
    private void applyHttpDnsIpv6(int networkType, String hostname, IPListPackage ipList, Map<String, String> extraMap) {
        // 纯IPv4网络
        if (networkType == 1) {
            return;
        }

        long httpDnsTimeout = GlideOptimizeParams.getInstance().getHttpDnsTimeout();
        DomainInfo domainInfo = DnsCache.getInstance().getDomainInfoAllowExpired(
                hostname, false, false, 1, true, httpDnsTimeout);
        if (domainInfo != null) {
            ipList.setIpv6(new Pair<>(domainInfo.ip, domainInfo.expired));

            if (domainInfo.extraMap != null) {
                extraMap.putAll(domainInfo.extraMap);
            }
        }
    }

    /**
     * Only strings that pass isValidIp reach getByName; anything else yields null, so the caller
     * skips it.
     */
    private InetAddress toInetAddressIfIp(String ip) throws UnknownHostException {
        if (IpAddressUtils.isValidIp(ip)) {
            return InetAddress.getByName(ip);
        }
        return null;
    }

    /**
     * Log text with the IPv6 string first. It returns "empty" only when there is no IPv6 string
     * and the IPv4 list is null, so an empty non-null IPv4 list prints as [].
     */
    private String formatIpLog(String ipv6IP, List<String> ipv4IPs) {
        if (TextUtils.isEmpty(ipv6IP) && ipv4IPs == null) {
            return "empty";
        }

        List<String> ips = new ArrayList<>();
        if (!TextUtils.isEmpty(ipv6IP)) {
            ips.add(ipv6IP);
        }

        if (ipv4IPs != null && SafeCollections.size(ipv4IPs) > 0) {
            ips.addAll(ipv4IPs);
        }
        return ips.toString();
    }

    private String formatAddresses(List<InetAddress> ipAddress) {
        if (ipAddress == null || SafeCollections.size(ipAddress) == 0) {
            return "empty";
        }

        List<String> ips = new ArrayList<>();
        Iterator<InetAddress> iterator = SafeCollections.iterator(ipAddress);
        while (iterator.hasNext()) {
            ips.add(SensitiveApiGuard.getHostAddress(iterator.next()));
        }

        return ips.toString();
    }

    /**
     * Tags the load record with the path that answered: alreadyIp, http or local. A null record,
     * as with lookup, is ignored.
     */
    private void setDnsSource(ImageLoadRecord imageLoadRecord, String source) {
        if (imageLoadRecord != null) {
            imageLoadRecord.dPType = source;
        }
    }
}
