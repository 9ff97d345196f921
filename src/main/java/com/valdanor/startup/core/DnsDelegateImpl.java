/*
 * Supplies HTTP DNS settings. The domain group is the app id, and the IP stack type comes from
 * Titan. The feature counts as on only on a mobile network, and HTTP DNS only while the app is in
 * the foreground. Pre-resolve is always on. The cache timeout is fixed, isValidForHost returns
 * false, resolveHost returns null and setHostFlag does nothing.
 */
package com.valdanor.startup.core;

import android.app.PddActivityThread;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.http.dns.DnsResponse;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsDelegate;

import java.util.List;

public class DnsDelegateImpl implements HttpDnsDelegate {

    @Override
    public String getDomainGroup() {
        return AppContext.getInstance().getAppId();
    }

    @Override
    public int getIpStackType() {
        return Titan.checkLocalIpStack();
    }

    @Override
    public boolean isFeatureEnabled() {
        // Evaluated on each call, so the answer follows the current network type.
        return NetworkUtils.isMobileNetwork(PddActivityThread.getApplication());
    }

    @Override
    public boolean isHttpDnsEnabled() {
        // Also checked per call, so it turns off when the app goes to the background.
        return Foundation.instance().appTools().isForeground();
    }

    @Override
    public boolean isPreResolveEnabled() {
        return true;
    }

    @Override
    public long getCacheTimeout() {
        return -1;
    }


    @Override
    public boolean isValidForHost(String host, String ipAddress) {
        return false;
    }

    @Override
    public void setHostFlag(String host, boolean abroad) {

    }

    @Override
    public DnsResponse resolveHost(String hostname, String domainGroup, String clientIp, String ip_stack,
                                   List<String> dnsServers, boolean resolveIpv6) {

        return null;
    }
}
