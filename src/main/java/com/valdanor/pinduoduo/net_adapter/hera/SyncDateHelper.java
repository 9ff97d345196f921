/*
 * Keeps a process-wide list of host fragments read from remote configuration and kept in step with
 * its changes. It answers whether a host may be used by checking the host against that list. The
 * singleton loads the configured JSON array in its constructor and registers a listener that
 * reapplies later values.
 */
package com.valdanor.pinduoduo.net_adapter.hera;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncDateHelper {

    private static volatile SyncDateHelper instance;

    /**
     * Copy-on-write, so isHostAllowed can iterate while updateConfig replaces entries from the
     * config listener.
     */
    private CopyOnWriteArrayList<String> hostBlacklist = new CopyOnWriteArrayList<String>();

    private SyncDateHelper(){
        String config = ConfigServiceProxy.getInstance().getConfiguration(
                "Network.config_blacklist_syncDateHost_55700",
                "[\".cdn-images.example\"]");
        updateConfig(config,true);

        ConfigServiceProxy.getInstance().registerListener("Network.config_blacklist_syncDateHost_55700", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String latestValue) {
                if (TextUtils.equals("Network.config_blacklist_syncDateHost_55700",key)) {
                    updateConfig(latestValue,false);
                }
            }
        });
    }

    /**
     * Makes the list equal to the parsed array without clearing it first: an old list [a, b] with
     * new config [b, c] becomes [a, b, c], then [b, c]. Empty text or a parse error leaves the
     * list as it was, while "[]" empties it.
     */
    private  void updateConfig(String config,boolean init ){
        try {
            Logger2.info("SyncDateHelper","updateConfig:%s ,init:%s",config,init);
            if (!TextUtils.isEmpty(config)) {
                List<String> list = JSONFormatUtils.fromJson2List(config, String.class);
                if (list != null ) {
                    hostBlacklist.addAllAbsent(list);
                    hostBlacklist.retainAll(list);
                }
            }
        } catch (Throwable e) {
            Logger2.info("SyncDateHelper","updateConfig:error:%s ,init:%s",SafeCollections.getMessage(e),init);
        }
    }

    /**
     * Double-checked locking on the volatile field creates the instance only once, together with
     * its config listener.
     */
    public static SyncDateHelper getInstance() {
        if (instance == null) {
            synchronized (SyncDateHelper.class) {
                if (instance == null) {
                    instance = new SyncDateHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Matches by substring: a host is blocked when it contains any non-empty entry, and an empty
     * host is always allowed.
     */
    public boolean isHostAllowed(String host) {
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        for (String blackHost : this.hostBlacklist) {
            if (!TextUtils.isEmpty(blackHost) && host.contains(blackHost)) {
                return false;
            }
        }
        return true;
    }
}
