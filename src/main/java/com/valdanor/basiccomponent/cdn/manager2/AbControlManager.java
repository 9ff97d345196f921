/*
 * Reads three experiment switches once and exposes them as feature gates for CDN monitoring and
 * closed-connection eviction. The first getInstance call loads the holder class, which builds the
 * single instance. Its init asks AbTestManager for each key with false as the default and logs the
 * result. The fields are written only during init, so the getters return those first values
 * afterwards. The static forceOpen flag overrides all three.
 */
package com.valdanor.basiccomponent.cdn.manager2;

import com.valdanor.basiccomponent.cdn.config.CdnConfigHolder;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.log.Logger2;

public class AbControlManager {

    /**
     * Checked on every getter call, so setting it to true makes each is...Enabled method return
     * true at once, whatever the experiment values are.
     */
    public static boolean forceOpen = false;

    private static AbControlManager instance;

    private boolean monitorOpen = false;

    private boolean marmotOpen = false;

    private boolean evictClosedConnections = false;

    public static AbControlManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    private AbControlManager() {
        init();
    }

    private void init() {
        initMonitorFlag();
        initMarmotFlag();
        initEvictFlag();
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
        });
    }

    private void initMonitorFlag() {
        String key = CdnConfigHolder.getMonitorAbKey();
        monitorOpen = AbTestManager.getAbTest().isFlowControl(key, false);
        Logger2.info("Cdn.AbControlManager", "isOpenMonitor:" + monitorOpen + ", zeusReportKey:" + key);
    }

    private void initMarmotFlag() {
        String key = CdnConfigHolder.getMarmotAbKey();
        marmotOpen = AbTestManager.getAbTest().isFlowControl(key, false);
        Logger2.info("Cdn.AbControlManager", "isOpenMarmot:" + marmotOpen + ", marmotReportKey:" + key);
    }

    private void initEvictFlag() {
        String abKey = "ab_enable_evict_closed_connections_6600";
        evictClosedConnections = AbTestManager.getAbTest().isFlowControl(abKey, false);
        Logger2.info("Cdn.AbControlManager", "isEvictClosedConnections:" + evictClosedConnections +
                ", abKey:" + abKey);
    }

    public boolean isMonitorEnabled() {
        return forceOpen || monitorOpen;
    }

    public boolean isMarmotEnabled() {
        return forceOpen || marmotOpen;
    }

    public boolean isEvictEnabled() {
        return forceOpen || evictClosedConnections;
    }

    public static class InstanceHolder {
        public static AbControlManager instance = new AbControlManager();
    }
}
