package com.valdanor.pinduoduo.basekit.http.dns;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.log.Logger2;

import java.net.InetAddress;
import java.util.List;

/**
 * The app state that DNS resolution depends on: the host app's delegate (set by class, created
 * on first use), foreground state and network type. Without a delegate, resolution uses only the
 * HttpDNS cache and the system lookup.
 */
public class DnsNetworkState {
    private static final String TAG = "DnsNetworkState";
    private static final DnsNetworkState INSTANCE = new DnsNetworkState();

    private volatile Class<? extends HttpDnsDelegate> delegateClass;
    private volatile HttpDnsDelegate delegate;

    public static DnsNetworkState getInstance() {
        return INSTANCE;
    }

    public void setDnsDelegate(Class<? extends HttpDnsDelegate> clazz) {
        synchronized (this) {
            delegateClass = clazz;
            delegate = null;
        }
    }

    private HttpDnsDelegate getDelegate() {
        HttpDnsDelegate current = delegate;
        if (current == null && delegateClass != null) {
            synchronized (this) {
                if (delegate == null && delegateClass != null) {
                    try {
                        delegate = delegateClass.newInstance();
                    } catch (Exception e) {
                        Logger2.error(TAG, "create delegate %s failed: %s", delegateClass, e);
                        delegateClass = null;
                    }
                }
                current = delegate;
            }
        }
        return current;
    }

    /** The delegate's ip stack type (2 IPv6 only, 3 dual stack), 0 when unknown. */
    public int getIpStackType() {
        HttpDnsDelegate d = getDelegate();
        return d == null ? 0 : d.getIpStackType();
    }

    public int getIpStack() {
        return getIpStackType();
    }

    public boolean isHttpDnsEnabled() {
        HttpDnsDelegate d = getDelegate();
        return d != null && d.isHttpDnsEnabled();
    }

    public boolean isValidForHost(String host, String path) {
        HttpDnsDelegate d = getDelegate();
        return d != null && d.isValidForHost(host, path);
    }

    public ResolveResult resolveHost(String host, String group, String tag, String scene, List<String> activeIps, boolean ipv6First) {
        HttpDnsDelegate d = getDelegate();
        return d == null ? null : d.resolveHost(host, group, tag, scene, activeIps, ipv6First);
    }

    public boolean isIpv6Blocked(String host) {
        HttpDnsDelegate d = getDelegate();
        return d != null && d.isIpv6Blocked(host);
    }

    public List<InetAddress> getHostIps(String host) {
        HttpDnsDelegate d = getDelegate();
        return d == null ? null : d.getHostIps(host);
    }

    public List<InetAddress> filterIps(String host, List<InetAddress> ips) {
        HttpDnsDelegate d = getDelegate();
        return d == null ? ips : d.filterIps(host, ips);
    }

    /**
     * The config key of IpControlLogic's per-host settings when the host app names another one;
     * null keeps IpControlLogic's own key.
     */
    public String getIpControlConfigKey() {
        return null;
    }

    public boolean isForeground() {
        return !ActivityLifecycleManager.getInstance().isAppInBackground();
    }

    public boolean isInBackground() {
        return !isForeground();
    }

    public boolean isMobileNetwork() {
        Context context = PddActivityThread.getApplication();
        return context != null && NetworkUtils.isConnected(context) && !NetworkUtils.isWifi(context);
    }

    /**
     * A query url that failed with an IO error is banned only while the network is up, when the
     * failure points at the url rather than at the network.
     */
    public boolean canBanUrl() {
        Context context = PddActivityThread.getApplication();
        return context != null && NetworkUtils.isConnected(context);
    }

    public void recordDomain(String domain, boolean batch) {
        Logger2.info(TAG, "httpdns resolved domain:%s, batch:%b", domain, batch);
    }

    /** Milliseconds since this process started. */
    public long getAliveDuration() {
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }
}
