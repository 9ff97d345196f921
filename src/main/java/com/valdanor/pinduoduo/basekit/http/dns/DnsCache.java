/*
 * Answers host lookups from an in-memory DNS pack cache. On a miss, or when the cache marks a hit
 * for refresh, it starts a background HTTP DNS fetch whose result is written back into that cache.
 * queryDomainInfo returns an IP literal as it is, builds a DomainInfo from a cached pack, or
 * returns null after scheduling a fetch. getDomainInfoWithExpireFlag adds a second read of the
 * fallback pack. Fetch tasks are deduplicated in runningTasks under the key host plus ipType, and
 * each task removes that key when resolving and caching finish.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.basekit.http.dns.cache.DnsCacheManager;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.basekit.http.dns.provider.DnsProvider;
import com.valdanor.pinduoduo.basekit.http.dns.provider.HttpDnsProvider;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

public class DnsCache {
    /**
     * Created lazily by getInstance under the class lock; the constructor is private, so
     * getInstance is the way to obtain it.
     */
    private static DnsCache instance;     // 单例实例
    /**
     * Returned by isEnabled; nothing in this class assigns it after initialization.
     */
    private boolean enabled = true;
    /**
     * Hosts recorded by prefetchHost, each added at most once per contains check; this class adds
     * to it but does not remove from it.
     */
    private final List<String> pendingHosts = new CopyOnWriteArrayList<>();
    // 远程解析任务管理
    private final ConcurrentHashMap<String, DnsFetchTask> runningTasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, DnsFetchTask> prefetchTasks = new ConcurrentHashMap<>();


    /**
     * Supplies DnsConfigInfo; isPersistentHost and prefetchHost treat a null result from getInfo
     * as no config.
     */
    private final DNSConfig dnsConfig;          // 配置管理器
    /**
     * Performs the blocking network resolve inside fetchAndCache.
     */
    private final DnsProvider fetcher;   // 远程查询器
    /**
     * Pack store read by both lookup paths and written by fetchAndCache.
     */
    private final DnsCacheManager packCache;         // 缓存管理器
    private final OkHttpClient httpClient;        // HTTP客户端
    private final PddHandler mainHandler;

    private DnsCache() {
        this.dnsConfig = new DNSConfig();
        this.fetcher = new HttpDnsProvider();
        this.packCache = new DnsCacheManager();
        this.httpClient = new OkHttpClient();
        this.mainHandler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Network);
    }

    /**
     * 获取单例实例
     */
    public static DnsCache getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the inner check stops
        // two threads that both passed the first check from building two instances.
        if (instance == null) {
            synchronized (DnsCache.class) {
                if (instance == null) {
                    instance = new DnsCache();
                }
            }
        }
        return instance;
    }

    /**
     * 检查HttpDns是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }

    public DnsConfigInfo getConfigInfo(){
        return dnsConfig.getInfo();
    }

    /**
     * 获取HTTP客户端
     */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Same as getDomainInfoWithExpireFlag with ignoreDowngrade false.
     */
    public DomainInfo getDomainInfoAllowExpired(String host, boolean traceEnabled, boolean delayDetect, int ipType, boolean forceReturnIpv6, long costAt) {
        return getDomainInfoWithExpireFlag(host, traceEnabled, delayDetect, ipType, forceReturnIpv6, costAt, false);
    }

    /**
     * Returns null for an empty host, when neither the fresh lookup nor the fallback pack has IPs,
     * or when a step throws.
     */
    public DomainInfo getDomainInfoWithExpireFlag(String host, boolean traceEnabled, boolean delayDetect, int ipType, boolean forceReturnIpv6, long costAt, boolean ignoreDowngrade) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        DomainInfo result = null;
        try {
            // The fallback pack is read before the fresh lookup, even when the fresh lookup
            // succeeds; it is used only if the fresh result has no IPs.
            if (traceEnabled) {
                //获取可以用的缓存，包含过期的
                Pair<HttpDnsPack, Boolean> cache = packCache.getFallbackPack(host, ipType, ignoreDowngrade);

                //获取有效的缓存
                DomainInfo temp = getDomainInfoForType(host, ipType, forceReturnIpv6, costAt, ignoreDowngrade);
                //如果缓存内容不可用
                if(temp == null || temp.ip == null || temp.ip.isEmpty()){
                    //这里如果有缓存内容就判断对应状态
                    if(cache != null && cache.first.getIPs() != null && !cache.first.getIPs().isEmpty()){
                        temp = new DomainInfo();
                        temp.host = host;
                        temp.ip = cache.first.getIp(ipType, ignoreDowngrade);
                        temp.url = replaceHostInUrl(host, temp.host, temp.ip.get(0));
                        // queryDomainInfo always sets expired to false, but this path copies the
                        // fallback pack's flag.
                        temp.expired = cache.second;
                        if (temp.extraMap != null) {
                            temp.extraMap.put("ext_cip", cache.first.clientIp);
                        }
                        result = temp;
                    }
                } else {
                    result = temp;
                }
            } else {
                // Returns directly, so delayDetect shuffling is not applied on this path.
                return getDomainInfoForType(host, ipType, forceReturnIpv6, costAt, ignoreDowngrade);
            }
        } catch (Exception e) {
            // Only logged; result is assigned as the last step of each branch, so a throw inside
            // the fallback block leaves it null.
            Logger2.error("DNSCache", "getDomainServerIpWithAllowExpireFlag e:%s", Log.getStackTraceString(e));
        }
        // Reorders the returned IP list in place; only results from the traceEnabled branch reach
        // this point.
        if (delayDetect) {
            shuffleIps(result);
        }
        return result;
    }


    /**
     * 获取域名的解析信息
     *
     * @param host 域名
     * @return 未命中时返回null
     */
    public DomainInfo getDomainInfo(String host) {
        // Uses ipType 0, no forced IPv6, costAt 0 and the downgrade flag not ignored.
        return queryDomainInfo(host, 0, false, 0, false);
    }

    /**
     * 根据IP类型获取域名IP地址
     */
    public DomainInfo getDomainInfoForType(String host, int ipType, boolean forceReturnIpv6, long costAt, boolean ignoreIpv6Downgrade) {
        return queryDomainInfo(host, ipType, forceReturnIpv6, costAt, ignoreIpv6Downgrade);
    }
    /**
     * Three outcomes: an IP literal returns with only url set; a cached pack with IPs yields a
     * DomainInfo whose url is its first IP; otherwise a fetch is scheduled and null returned. Any
     * exception is tracked with host, ipType and message, and null is returned.
     */
    private DomainInfo queryDomainInfo(String host, int ipType, boolean forceReturnIpv6, long costAt,
                                                boolean ignoreIpv6Downgrade) {
        if (TextUtils.isEmpty(host)){
            return null;
        }
        try {
            // 本身就是IP地址，无需解析
            if (!TextUtils.isEmpty(host) && IpAddressUtils.isIpAddress(host)){
                // No fetch is started for literals, and host and ip are not filled here.
                DomainInfo domainInfo = new DomainInfo();
                domainInfo.url = host;
                return domainInfo;
            }

            Pair<HttpDnsPack, Boolean> cachedItem = packCache.getCachedPack(host, ipType, forceReturnIpv6, costAt, ignoreIpv6Downgrade);
            if (cachedItem != null && !cachedItem.first.getIPs().isEmpty()) {
                // A hit whose second value is false still returns its IPs, but also queues a
                // background refresh through prefetchHost.
                if (!cachedItem.second) {
                    prefetchHost(host, ipType);
                }
                // The list chosen for this ipType and downgrade flag; its first entry becomes url.
                List<String> ip = cachedItem.first.getIp(ipType, ignoreIpv6Downgrade);
                DomainInfo domainInfo = new DomainInfo();
                domainInfo.host = host;
                domainInfo.url = replaceHostInUrl(host, host, ip.get(0));
                domainInfo.ip = ip;
                domainInfo.expired = false;  //目前拿到的数据都是新鲜的
                if (domainInfo.extraMap != null) {
                    domainInfo.extraMap.put("ext_cip", cachedItem.first.clientIp);
                }

                return domainInfo;
            }

            // Miss: the caller gets null now, and a later call can hit once the background fetch
            // has stored a pack.
            prefetchHost(host, ipType);
            return null;
        } catch (Exception e) {
            Map<String, String> payload = new HashMap<>();
            payload.put("url", host);
            payload.put("ip_type", String.valueOf(ipType));
            payload.put("error_msg", e.getMessage());
            EventTracker.getInstance().context(NewBaseApplication.getContext())
                    .module(30045)
                    .errorCode(49100)
                    .payload(payload)
                    .errorMsg("getDomainServerIp error").track();
            return null;
        }
    }

    /**
     * 判断是否为持久化域名
     */
    public boolean isPersistentHost(String host) {
        // Exact string match against persistentHostList; false when no config info is available.
        DnsConfigInfo info = dnsConfig.getInfo();
        if(info != null){
            return info.persistentHostList.contains(host);
        }
        return false;

    }


    /**
     * Returns early when there is no config or the config rejects the host; otherwise it starts or
     * re-runs a fetch for host and ipType, then records host in pendingHosts.
     */
    public void prefetchHost(final String host, final int ipType) {
        DnsConfigInfo configInfo = dnsConfig.getInfo();
        if (configInfo == null || !configInfo.isValidHost(host)) {
            return;
        }

        startFetchTask(host, ipType);
        // The fetch has already started, so hosts in the preload list are still fetched; they are
        // only left out of pendingHosts.
        if (!pendingHosts.contains(host) && !configInfo.preloadHostList.contains(host)) {
            pendingHosts.add(host);
        }
    }

    /**
     * Shuffles only lists of two or more entries, mutating the list object, which must therefore
     * be modifiable.
     */
    private static void shuffleIps(DomainInfo domainInfo) {
        if (domainInfo == null || domainInfo.ip == null || domainInfo.ip.size() <= 1) {
            return;
        }
        Collections.shuffle(domainInfo.ip);
    }

    /**
     * Pairs a fetch Runnable with its construction time, which startFetchTask uses to decide when
     * a still-registered task may run again.
     */
    static class DnsFetchTask{
        public long createTime;
        public Runnable task;

        public DnsFetchTask(Runnable task){
            this.task = task;
            createTime = System.currentTimeMillis();
        }

        /**
         * Each call submits the same Runnable to DnsTaskExecutor again, so two calls run the fetch
         * twice.
         */
        public void start(){
            DnsTaskExecutor.getInstance().execute(task);
        }

        public long getCreateTime() {
            return createTime;
        }
    }

    /**
     * If no matching task is registered, one is created, registered and run. If one exists and is
     * older than 30 seconds, it is run again. Otherwise the call only logs.
     */
    private void startFetchTask(String host, int ipType) {
        DnsFetchTask tempTask = findRunningTask(host, ipType);
        if (tempTask == null) {
            DnsFetchTask menuTask = new DnsFetchTask(new Runnable() {
                @Override
                public void run() {
                    ThreadPool.setCurrentThreadName(ThreadBiz.Network, "Network#Resolver.dns" + host);
                    fetchAndCache(host, ipType,0L);
                    // Removed after fetchAndCache returns, so the key stays registered for the
                    // whole fetch.
                    runningTasks.remove(host + ipType);
                }
            });

            // Registered before start, so the runnable's remove cannot run ahead of this put and
            // leave an entry behind.
            runningTasks.put(host + ipType, menuTask);
            menuTask.start();
            return;
        }

        Logger2.info("DNSCache", "found same task:" + host + " type:" + ipType);
        // 同一任务创建超过30秒仍在记录中时重新执行
        long createTime = tempTask.getCreateTime();
        long diffTime = System.currentTimeMillis() - createTime;
        // createTime is not reset on a re-run, so once a task passes 30000 ms, every later request
        // for that key runs it again while the entry remains.
        if (diffTime > 30*1000) {
            tempTask.start();
        }
    }

    /**
     * Looks up host plus ipType; on a miss with ipType other than 2, a registered type-2 task for
     * the host is returned. Example: a request for a.example with type 0 while key a.example2 is
     * registered returns that task, so no type-0 task starts.
     */
    private DnsFetchTask findRunningTask(String host, int ipType) {
        DnsFetchTask menuTask = runningTasks.get(host + ipType);
        if ((menuTask != null)
                || (ipType == 2)) {
            return menuTask;
        }
        menuTask = runningTasks.get(host + "2");
        return menuTask;
    }

    /**
     * Resolves on the calling thread; a null pack leaves the cache untouched.
     */
    public final void fetchAndCache(String domain, int ipType, long costAt) {
        HttpDnsPack httpDnsPack = fetcher.resolve(domain, ipType, costAt);
        if (httpDnsPack != null) {
            packCache.putDnsPack(httpDnsPack, ipType);
        }
    }

    /**
     * 替换URL中的Host
     */
    public String replaceHostInUrl(final String originalUrl, final String originalHost, final String serverIp) {
        // Any empty argument returns originalUrl unchanged.
        if (TextUtils.isEmpty(originalUrl) || TextUtils.isEmpty(originalHost) || TextUtils.isEmpty(serverIp)) {
            return originalUrl;
        } else {
            return originalUrl.replace(originalHost, serverIp);
        }

    }
}
