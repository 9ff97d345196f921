/*
 * Resolves a host name to an ordered address list for OkHttp by trying sources in turn. The
 * sources are IPs preset in the request's Options tag, local debug IPs, multi-active IPs from the
 * request detail, DnsNetworkState's resolveHost and getHostIps, the DnsCache entry, config IPs,
 * the system resolver and finally hostIpMap; the early sources return as soon as they yield
 * addresses. String lists pass through mergeByIpStack, which orders IPv4 and IPv6 addresses by
 * stack type and merge mode. Each result carries a DnsDetail holding the source code and a
 * per-lookup UUID that is also written to the call's retry detail. Newly seen IPs from later
 * sources go once per host to a static listener, and those outcomes are reported through
 * monitorDns.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.http.dns.debug.DebugDnsManager;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.IpTypeDns;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Request;

/**
 * IP 解析器
 */
public class HttpDnsResolver implements IpTypeDns {
    private static final String TAG = "App.HttpDns";

    /**
     * Last fallback in lookupWithIpType, after configHostIpMap; every read is null-checked, so a
     * null map just skips this source.
     */
    private static ConcurrentHashMap<String, ArrayList<String>> hostIpMap; //硬编码域名
    /**
     * Static host-to-IP lists read in two places: before system DNS when IPv6 is blocked for the
     * host, and after system DNS yields nothing usable. The lists are shared across lookups, so
     * the shuffle branch copies before shuffling.
     */
    private static ConcurrentHashMap<String, ArrayList<String>> configHostIpMap = new ConcurrentHashMap<String, ArrayList<String>>() {
        {
            put("api.shop.example", new ArrayList<String>() {
                {
                    add("203.0.113.1");
                    add("203.0.113.2");
                    add("203.0.113.3");
                    add("203.0.113.4");
                    add("203.0.113.5");
                    add("203.0.113.6");
                    add("203.0.113.7");
                    add("203.0.113.8");
                }
            });

            put("meta.shop.example", new ArrayList<String>() {
                {
                    add("203.0.113.1");
                    add("203.0.113.2");
                    add("203.0.113.3");
                    add("203.0.113.4");
                    add("203.0.113.5");
                    add("203.0.113.6");
                    add("203.0.113.7");
                    add("203.0.113.8");
                }
            });

            put("m.shop-net.example", new ArrayList<String>() {
                {
                    add("203.0.113.1");
                    add("203.0.113.2");
                    add("203.0.113.3");
                    add("203.0.113.4");
                    add("203.0.113.5");
                    add("203.0.113.6");
                    add("203.0.113.7");
                    add("203.0.113.8");
                }
            });
        }
    };
    /**
     * Static, so one listener is shared by every resolver instance; notifyListener reads it once
     * into a local before calling it.
     */
    private static DnsListener listener = null;
    /**
     * Per-instance record of IPs already passed to the listener for each host, so a given IP is
     * reported at most once per host by this instance.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<String>> notifiedIps = new ConcurrentHashMap<>();

    /**
     * 获取请求预设的ip
     */
    private List<String> getRequestOptionIps(Call call, String hostName) {
        // Returns null when there is no call, no request, or no Options tag; otherwise whatever
        // Options holds for this host, which may itself be null or empty.
        if (call != null && call.request() != null) {
            Options options = call.request().tag(Options.class);
            if (options != null) {
                return options.getIps(hostName);
            }
        }
        return null;
    }

    @Override
    public Pair<DnsDetail, List<InetAddress>> lookupWithIpType(String hostName, Call call) throws UnknownHostException {
        boolean ipv6First;
        int mergeModeWhenNotIpv6First;
        int ipStackType;
        boolean shuffle;
        boolean realIpv6First;
        final RequestDetail.RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        // A fresh UUID per lookup; it is stored on the retry model and in the returned DnsDetail
        // so both can be matched to the same resolution.
        String xid = UUID.randomUUID().toString();
        if (retryDetailModel != null) {
            retryDetailModel.dnsUuid = xid;
        }
        ipv6First = IpControlLogic.getInstance().isIpv6FirstEnabled(hostName);
        mergeModeWhenNotIpv6First = IpControlLogic.getInstance().getMergeModeWhenNotIpv6First(hostName);
        ipStackType = DnsNetworkState.getInstance().getIpStackType();
        shuffle = IpControlLogic.getInstance().isShuffle(hostName);
        // Stack type 2 always puts IPv6 first; type 3 does so only when the host's ipv6First
        // switch is on, and any other type gives false. For example, ipStackType 3 with ipv6First
        // false yields false, so the merge mode decides the order.
        realIpv6First = (ipStackType == 2) || (ipv6First && ipStackType == 3);
        Logger.i(TAG, "start dns host:%s,ipv6First:%s,mergeModeWhenNotIpv6First:%d,ipStackType:%d,shuffle:%s,realIpv6First:%s", hostName, ipv6First, mergeModeWhenNotIpv6First, ipStackType, shuffle, realIpv6First);
        //region preResolveIP
        List<String> preResolveIps = getRequestOptionIps(call, hostName);
        if (preResolveIps != null && preResolveIps.size() > 0) {
            // Preset IPs are labelled with the hard-code source code; if none of them parse as
            // IPv4 or IPv6 the merge is empty and the lookup falls through to the next source.
            List<InetAddress> preIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, new ArrayList<>(preResolveIps));
            if (preIps != null && preIps.size() > 0) {
                if (retryDetailModel != null) {
                    retryDetailModel.ipType = String.valueOf(IpSource.TYPE_FROM_HARD_CODE.getType());
                }
                Logger.i(TAG, "ipType:%s, host:%s preResolveIps lookup result:%s", IpSource.TYPE_FROM_HARD_CODE, hostName, joinIps(preIps));
                return new Pair<DnsDetail, List<InetAddress>>(new DnsDetail(IpSource.TYPE_FROM_HARD_CODE.getType(), xid, new HashMap<String, String>()), preIps);
            }
        }
        //endregion preResolveIP
        //本地调试场景.
        if (DebugDnsManager.getInstance().isEnabled()) {
            List<InetAddress> debugResult = DebugDnsManager.getInstance().getDebugIps(hostName);
            // Any non-null debug list is returned as is, even an empty one, with no merge, shuffle
            // or filtering.
            if (debugResult != null) {
                Logger.i(TAG, "hit force debug ip:" + debugResult.toString());
                if (retryDetailModel != null) {
                    retryDetailModel.ipType = String.valueOf(IpSource.TYPE_FROM_LOCAL_DEBUG.getType());
                }
                return new Pair<DnsDetail, List<InetAddress>>(new DnsDetail(IpSource.TYPE_FROM_LOCAL_DEBUG.getType(), xid, new HashMap<String, String>()), debugResult);
            }
        }
        if (call != null) {
            Request request = call.request();
            RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromCall(call);
            String detailModelHost = requestDetail != null && requestDetail.dnsInfo != null ? requestDetail.dnsInfo.host : "";
            // 多地区智能调度
            if (request != null && TextUtils.equals(detailModelHost, hostName)) {
                if (requestDetail != null && requestDetail.dnsInfo != null) {
                    List<String> activeIps = requestDetail.dnsInfo.multiActiveIps;
                    if (activeIps != null && activeIps.size() > 0) {
                        List<InetAddress> gslbResolveIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, activeIps);
                        if (gslbResolveIps != null && gslbResolveIps.size() > 0) {
                            Logger.i(TAG, "ipType:%s, host:%s multiActive lookup result:%s", IpSource.TYPE_FROM_GSLB, hostName, joinIps(gslbResolveIps));
                            if (retryDetailModel != null) {
                                retryDetailModel.ipType = String.valueOf(IpSource.TYPE_FROM_GSLB.getType());
                            }
                            return new Pair<DnsDetail, List<InetAddress>>(new DnsDetail(IpSource.TYPE_FROM_GSLB.getType(), xid, requestDetail.gslbExtraMap), gslbResolveIps);
                        }
                    }
                }
            }
        }

        //调用dazzle解析.
        if (DnsNetworkState.getInstance().isValidForHost(hostName, getRequestPath(call))) {
            try {
                long start = System.currentTimeMillis();
                RequestDetail requestDetailModel = RequestDetailUtils.getRequestDetailModelFromCall(call);
                String group = "";
                String tag = "";
                String scene = "";
                // Group, tag and scene default to empty strings when the call has no dnsInfo;
                // activeIps is then replaced by whatever dnsInfo holds.
                List<String> activeIps = new ArrayList<>();
                if (requestDetailModel != null && requestDetailModel.dnsInfo != null) {
                    group = requestDetailModel.dnsInfo.group;
                    tag = requestDetailModel.dnsInfo.tag;
                    scene = requestDetailModel.dnsInfo.scene;
                    activeIps = requestDetailModel.dnsInfo.activeIps;
                }

                ResolveResult result = DnsNetworkState.getInstance().resolveHost(hostName, group, tag, scene, activeIps, realIpv6First);
                List<InetAddress> gslbResolveIps = null;
                if (result != null && result.ips != null && result.ips.size() > 0) {
                    Logger.i(TAG, "ipType:%s, host:%s gslb lookup result:%s, resovle cost:%s", IpSource.TYPE_FROM_GSLB, hostName, result.ips, (System.currentTimeMillis() - start));
                    gslbResolveIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, result.ips);
                } else {
                    Logger.i(TAG, "host:%s,gslbIps is null,cost:%d", hostName, (System.currentTimeMillis() - start));
                }

                // Success needs a non-empty merged list; the source code comes from the result's
                // ipType rather than a fixed enum value. Any Throwable in this block is logged and
                // the lookup continues with the next source.
                if (result != null && gslbResolveIps != null && gslbResolveIps.size() > 0) {
                    monitorDns(hostName, joinIps(gslbResolveIps), result.ipType, System.currentTimeMillis() - start);
                    if (retryDetailModel != null) {
                        retryDetailModel.ipType = String.valueOf(result.ipType);
                    }
                    return new Pair<DnsDetail, List<InetAddress>>(new DnsDetail(result.ipType, xid, result.extraMap), gslbResolveIps);
                }

            } catch (Throwable throwable) {
                Logger.i(TAG, "error:%s", throwable.getMessage());
            }
        }

        List<InetAddress> dnsResolveIps;
        // Checked once and used twice: it skips getHostIps here and later makes config IPs win
        // over the system resolver.
        boolean ipv6Blocked = DnsNetworkState.getInstance().isIpv6Blocked(hostName);
        if (!ipv6Blocked) {
            dnsResolveIps = DnsNetworkState.getInstance().getHostIps(hostName);
        } else {
            Logger.w(TAG, "cold start ignore hostName:%s ipv6 feature!", hostName);
            dnsResolveIps = null;
        }
        if (dnsResolveIps != null && dnsResolveIps.size() > 0) {
            if (retryDetailModel != null) {
                retryDetailModel.ipType = String.valueOf(IpSource.TYPE_FROM_DNS.getType());
            }
            // Unlike the other branches, this one passes a null extra map to DnsDetail.
            return new Pair<DnsDetail, List<InetAddress>>(new DnsDetail(IpSource.TYPE_FROM_DNS.getType(), xid, null), dnsResolveIps);
        }

        // Timing starts here, so the cost reported by monitorDns for the remaining sources
        // excludes the time spent on earlier stages.
        long resovleStartTime = System.currentTimeMillis();
        DomainInfo domainInfo = null;
        IpSource ipSource = IpSource.TYPE_FROM_HTTPDNS;
        Map<String, String> httpDnsMapFromDnsCache = null;
        // With IPv6 first, the cache is asked with arguments 2 and true; if that gives no IPs it
        // is asked again with 0 and false. A non-null second answer replaces the extra map kept
        // from the first.
        if (DnsCache.getInstance().isEnabled() || DnsNetworkState.getInstance().isHttpDnsEnabled()) {
            // 优先获取IPV6
            boolean allowExpired = IpControlLogic.getInstance().isAllowExpiredForHttpDns(hostName);
            boolean syncHttpDnsRequest = IpControlLogic.getInstance().isSyncForHttpDns(hostName);
            if (realIpv6First) {
                domainInfo = DnsCache.getInstance().getDomainInfoWithExpireFlag(hostName, allowExpired, false, 2, syncHttpDnsRequest, 0L, true);
                if (domainInfo != null) {
                    httpDnsMapFromDnsCache = domainInfo.extraMap;
                    Logger.i(TAG, "IPV6 First host:" + hostName + " domainInfo:" + domainInfo);
                }
            }

            if (domainInfo == null || domainInfo.ip == null || domainInfo.ip.size() == 0) {
                domainInfo = DnsCache.getInstance().getDomainInfoWithExpireFlag(hostName, allowExpired, false, 0, syncHttpDnsRequest, 0L, false);
                if (domainInfo != null) {
                    httpDnsMapFromDnsCache = domainInfo.extraMap;
                }
            }

            //过滤无效IP
            if (domainInfo != null && domainInfo.ip != null) {
                // Filtering replaces domainInfo.ip in place, so if every IP is rejected the list
                // is empty or null and the else branch below runs instead.
                List<String> validIps = DnsIpFilter.filter(IpSource.TYPE_FROM_HTTPDNS, hostName, domainInfo.ip);
                domainInfo.ip = validIps;
                if (validIps == null || validIps.isEmpty()) {
                    Logger.e(TAG, "lookup hostname:%s, httpDnsIpInvalid", hostName);
                }
            }
        }
        List<InetAddress> lookupIps = null;
        // Once cache IPs survive filtering, this branch is taken even if none of them parse during
        // the merge; no later source is tried and an empty list then leads to the exception below.
        if (domainInfo != null && domainInfo.ip != null && domainInfo.ip.size() != 0) {
            notifyListener(IpSource.TYPE_FROM_HTTPDNS, hostName, domainInfo.ip);
            ipSource = IpSource.TYPE_FROM_HTTPDNS;
            lookupIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, domainInfo.ip);
        } else {
            boolean resolved = false;
            if (ipv6Blocked) {
                List<String> preferConfigIps = configHostIpMap != null ? configHostIpMap.get(hostName) : null;
                if (preferConfigIps != null && preferConfigIps.size() > 0) {
                    // The experiment flag defaults to false, so config IPs keep their stored order
                    // unless it is enabled.
                    if (AbTestManager.getInstance().isFlowControl("ab_config_dns_result_shuffle_4930", false)) {
                        // This shuffles a copy, so the list stored in the static map keeps its
                        // order.
                        preferConfigIps = new ArrayList<>(preferConfigIps);
                        Collections.shuffle(preferConfigIps);
                    }
                    Logger.i(TAG, "host:%s, use preferConfigIps %s", hostName, joinStrings(preferConfigIps));
                    ipSource = IpSource.TYPE_FROM_CONFIG;
                    lookupIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, preferConfigIps);
                    resolved = true;
                } else {
                    Logger.w(TAG, "preferConfigIpToDnsIp return true, but not used, HOST_IP_MAP_FROM_CONFIG:%s", configHostIpMap);
                }
            }
            // System DNS runs only when the blocked-IPv6 config path did not resolve; a lookup
            // exception is logged and treated as no result.
            if (!resolved) {
                List<InetAddress> dnsResult = null;
                try {
                    long dnsResovleStart = SystemClock.elapsedRealtime();
                    Logger.i(TAG, "start localDns:%s", hostName);
                    dnsResult = Dns.SYSTEM.lookup(hostName);
                    Logger.i(TAG, "end localDns:%s , cost:%s", hostName, SystemClock.elapsedRealtime() - dnsResovleStart);
                } catch (Exception e) {
                    Logger.e(TAG, "hostname:" + hostName + "dns look up exception: " + Log.getStackTraceString(e));
                }
                if (dnsResult != null && dnsResult.size() > 0) {
                    Logger.i(TAG, "host:%s, use dns ips:%s", hostName, joinIps(dnsResult));
                    List<String> dnsIps = toIpStrings(dnsResult);
                    // System results are converted to strings and filtered like cache IPs;
                    // resolved is set only when at least one IP survives, otherwise the config and
                    // hard-coded sources are tried.
                    List<String> validatedIps = DnsIpFilter.filter(IpSource.TYPE_FROM_DNS, hostName, dnsIps);
                    if (validatedIps == null || validatedIps.isEmpty()) {
                        Logger.w(TAG, "host:%s has been filtered all ips", hostName);
                    } else {
                        notifyListener(IpSource.TYPE_FROM_DNS, hostName, validatedIps);
                        ipSource = IpSource.TYPE_FROM_DNS;
                        lookupIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, validatedIps);
                        resolved = true;
                    }
                }
            }

            if (!resolved) {
                // Config IPs here take precedence over hostIpMap. If neither has entries,
                // lookupIps stays null and ipSource keeps its initial HTTP DNS value, so the
                // failure is reported under that code.
                List<String> configIps = configHostIpMap != null ? configHostIpMap.get(hostName) : null;
                if (configIps != null && configIps.size() > 0) {
                    Logger.i(TAG, "host:%s, use config center dispatched ips:%s, containAliyunIp:%s", hostName, joinStrings(configIps), HttpDnsIpFilter.containsAliyunIp(configIps));
                    notifyListener(IpSource.TYPE_FROM_CONFIG, hostName, configIps);
                    ipSource = IpSource.TYPE_FROM_CONFIG;
                    lookupIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, configIps);
                } else {
                    List<String> hardCodeIps = hostIpMap != null ? hostIpMap.get(hostName) : null;
                    if (hardCodeIps != null && hardCodeIps.size() > 0) {
                        Logger.w(TAG, "host:%s, use hardcode ips:%s, containAliyunIp:%s", hostName, joinStrings(hardCodeIps), HttpDnsIpFilter.containsAliyunIp(hardCodeIps));
                        notifyListener(IpSource.TYPE_FROM_HARD_CODE, hostName, hardCodeIps);
                        ipSource = IpSource.TYPE_FROM_HARD_CODE;
                        lookupIps = mergeByIpStack(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostName, hardCodeIps);
                    }
                }
            }
        }

        // The provider's filter gets the final say; its default returns the list unchanged.
        lookupIps = DnsNetworkState.getInstance().filterIps(hostName, lookupIps);
        if (lookupIps == null || lookupIps.isEmpty()) {
            long resovleCost = System.currentTimeMillis() - resovleStartTime;
            Logger.e(TAG, "host:%s lookup null, resolveCost:%d", hostName, resovleCost);
            // The failure report puts the literal text "UnknownHostException" in the ips field.
            monitorDns(hostName, "UnknownHostException", ipSource.getType(), resovleCost);
            throw new UnknownHostException("host:" + hostName + " lookup null");
        } else {
            String ipsStr = joinIps(lookupIps);
            long resovleCost = System.currentTimeMillis() - resovleStartTime;
            monitorDns(hostName, ipsStr, ipSource.getType(), resovleCost);
            Logger.i(TAG, "ipType:%s, host:%s lookup result:%s, resovle cost:%s", ipSource, hostName, ipsStr, resovleCost);
            if (retryDetailModel != null) {
                retryDetailModel.ipType = String.valueOf(ipSource.getType());
            }
            // The extra map comes from the DnsCache entry when one was read, otherwise an empty
            // map.
            return new Pair<DnsDetail, List<InetAddress>>(new DnsDetail(ipSource.getType(), xid, httpDnsMapFromDnsCache == null ? new HashMap<String, String>() : httpDnsMapFromDnsCache), lookupIps);
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null call skips the preset and multi-active sources, and the validity check gets an
        // empty path.
        return lookupWithIpType(hostname, null).second;
    }

    private static void monitorDns(String host, String ips, int ipType, long resolveCost) {
        // Runs only while the experiment flag is on (default true). It sends event id 10095 with
        // host, ips and ipType as string extras and the cost as a long field; null host or ips
        // become the text "null".
        if (AbTestManager.getInstance().isFlowControl("ab_monitor_dns_performance_4730", true)) {
            Map<String, String> monitorMap = new HashMap<>();
            monitorMap.put("host", host == null ? "null" : host);
            monitorMap.put("ips", ips == null ? "null" : ips);
            monitorMap.put("ipType", "" + ipType);
            Map<String, Long> longMap = new HashMap<>();
            longMap.put("resolveCost", resolveCost);
            CustomReportParams params = (new CustomReportParams.Builder()).setId(10095L).setExtras(monitorMap).setLongFields(longMap).build();
            EventTracker.getInstance().report(params);
            Logger.d(TAG, "monitorDns groupId:%d, reportMap:%s, LongMap:%s", 10095, monitorMap, longMap);
        }
    }

    /**
     * Skips reporting when no listener is set, the host is empty or no IPs were given. Otherwise
     * it passes only IPs not yet reported for this host. For example, a first call with [a, b]
     * reports [a, b], and a later call with [b, c] reports just [c].
     */
    private void notifyListener(IpSource src, String hostname, List<String> ips) {
        if (listener == null) {
            Logger.d(TAG, "notifyListener but listener null.");
            return;
        }
        if (TextUtils.isEmpty(hostname)) {
            Logger.d(TAG, "notifyListener but host empty.");
            return;
        }
        if (ips == null || ips.isEmpty()) {
            Logger.i(TAG, "notifyListener host:%s, ip empty", hostname);
            return;
        }
        List<String> listIp = new ArrayList<>();
        CopyOnWriteArrayList<String> notified = notifiedIps.get(hostname);
        if (notified == null) {
            notified = new CopyOnWriteArrayList<>();
            notifiedIps.put(hostname, notified);
        }

        for (String ip : ips) {
            if (TextUtils.isEmpty(ip) || notified.contains(ip)) {
                continue;
            }
            listIp.add(ip);
            notified.add(ip);
        }

        if (!listIp.isEmpty()) {
            Logger.v(TAG, "notifyListener host:%s, listIp:%s", hostname, listIp.toString());
            // The static field is read once so the null check and the call use the same listener.
            DnsListener l = listener;
            if (l != null) {
                l.onResolved(src, hostname, listIp);
            }
        }
    }


    /**
     * Converts each address to its text form through SensitiveApiGuard, keeping the input order.
     */
    private static List<String> toIpStrings(List<InetAddress> result) {
        List<String> ips = new LinkedList<>();
        for (InetAddress ipAddress : result) {
            ips.add(SensitiveApiGuard.getHostAddress(ipAddress));
        }
        return ips;
    }

    /**
     * Every address is followed by a comma, so two addresses give "a,b," and an empty list gives
     * ""; null also gives "".
     */
    private static String joinIps(List<InetAddress> result) {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (InetAddress ipAddress : result) {
            sb.append(SensitiveApiGuard.getHostAddress(ipAddress));
            sb.append(",");
        }
        return sb.toString();
    }

    private static String joinStrings(List<String> result) {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String ipAddress : result) {
            sb.append(ipAddress);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Shuffles the caller's list in place when asked, skips entries that fail isValidIp, and
     * returns an empty list for null or empty input.
     */
    @Deprecated
    public static List<InetAddress> parseIpList(String hostname, List<String> ipList, boolean shuffleEnabled) throws
            UnknownHostException {
        List<InetAddress> ipAddressList = new ArrayList<>();
        if (ipList != null && ipList.size() > 0) {
            if (shuffleEnabled) {
                Collections.shuffle(ipList);
            }
            for (String ip : ipList) {
                if (IpAddressUtils.isValidIp(ip)) {
                    ipAddressList.add(InetAddress.getByName(ip));
                } else {
                    Logger.e(TAG, "invalid ip hostname:" + hostname + " ip:" + ip);
                }
            }
        }
        return ipAddressList;
    }

    /**
     * Splits the IP strings into IPv4 and IPv6 lists, skipping empty or unrecognised entries,
     * shuffles each list on its own when asked, then merges them. With IPv4 [A, B, C] and IPv6
     * [X], IPv6-first gives X, A, B, C. Mode IPV4IPV6IPV4IPV6 gives A, X, B, C, and mode
     * IPV4IPV4IPV4IPV6 gives A, B, C, X. Any other mode gives A, B, C, and uses IPv6 only when
     * there is no IPv4. Null or empty input returns an empty list.
     */
    private static List<InetAddress> mergeByIpStack(boolean ipv6First, int mergeModeWhenNotIpv6First, boolean hasShuffle, String hostName, List<String> ipResultList) throws UnknownHostException {
        // 混合4、6的返回
        List<InetAddress> retList = new ArrayList<>();
        List<InetAddress> ipv4List = new ArrayList<>();
        List<InetAddress> ipv6List = new ArrayList<>();
        if (ipResultList != null && ipResultList.size() > 0) {
            for (String ip : ipResultList) {
                if (TextUtils.isEmpty(ip)) {
                    Logger.e(TAG, "invalid ip" + " hostname:" + hostName + " ip is null");
                    continue;
                }
                if (IpAddressUtils.isIpv4(ip)) {
                    // Only strings already confirmed as IPv4 or IPv6 literals reach getByName, so
                    // these calls parse the address instead of querying DNS.
                    ipv4List.add(InetAddress.getByName(ip));
                } else if (IpAddressUtils.isIpv6(ip)) {
                    ipv6List.add(InetAddress.getByName(ip));
                } else {
                    Logger.e(TAG, "invalid ip" + " hostname:" + hostName + " ip:" + ip);
                }
            }
            // 乱序
            if (hasShuffle) {
                if (ipv4List.size() > 0) {
                    Collections.shuffle(ipv4List);
                }
                if (ipv6List.size() > 0) {
                    Collections.shuffle(ipv6List);
                }
            }
            // 插入
            int maxSize = Math.max(ipv4List.size(), ipv6List.size());
            if (ipv6First) {
                // Alternates one IPv6 and one IPv4 per index up to the longer list, so the
                // leftover tail of the longer list ends up last.
                for (int i = 0; i < maxSize; i++) {
                    if (i < ipv6List.size()) {
                        retList.add(ipv6List.get(i));
                    }
                    if (i < ipv4List.size()) {
                        retList.add(ipv4List.get(i));
                    }
                }
            } else {
                if (mergeModeWhenNotIpv6First == IpControlLogic.MergeMode.IPV4IPV6IPV4IPV6.getValue()) {
                    for (int i = 0; i < maxSize; i++) {
                        if (i < ipv4List.size()) {
                            retList.add(ipv4List.get(i));
                        }
                        if (i < ipv6List.size()) {
                            retList.add(ipv6List.get(i));
                        }
                    }
                } else if (mergeModeWhenNotIpv6First == IpControlLogic.MergeMode.IPV4IPV4IPV4IPV6.getValue()) {
                    if (!ipv4List.isEmpty()) {
                        retList.addAll(ipv4List);
                    }
                    if (!ipv6List.isEmpty()) {
                        retList.addAll(ipv6List);
                    }
                } else {
                    // In the default mode IPv6 addresses are dropped whenever at least one IPv4
                    // address exists.
                    if (!ipv4List.isEmpty()) {
                        retList.addAll(ipv4List);
                    }
                    if (retList.isEmpty()) {
                        if (!ipv6List.isEmpty()) {
                            retList.addAll(ipv6List);
                        }
                    }
                }
            }
        }
        return retList;
    }

    /**
     * 获取 Path
     */
    private static String getRequestPath(Call call) {
        try {
            if (call == null || call.request() == null || call.request().url() == null) {
                return "";
            }
            return call.request().url().encodedPath();
        } catch (Throwable e) {
            Logger.e(TAG, "getPathFromCall:%s", e.getMessage());
        }
        return null;
    }

    /**
     * Ip地址来源
     */
    public enum IpSource {
        TYPE_NONE(0),
        TYPE_FROM_HARD_CODE(6),             //硬编码
        TYPE_FROM_CONFIG(7),  //后台分发的ip
        TYPE_FROM_DNS(3),   //运营商DNS
        TYPE_FROM_LONGLINK(8),              //长链解析
        TYPE_FROM_HTTPDNS(2),  //httpdns
        TYPE_FROM_GSLB(1),                  //dazzle多地区智能调度
        TYPE_FROM_LOCAL_DEBUG(5);           //本地调试

        private int type;


        IpSource(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

}
