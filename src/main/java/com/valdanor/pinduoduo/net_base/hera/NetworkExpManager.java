/*
 * Singleton that fills a request's experiment model with the A/B state it runs under, and logs the
 * first request made to each host and port. assembleModel chooses its source on each call. When
 * feature C is on, the extra-header flag is forced true and the web multi-active flag comes from a
 * cached LazyAbFlag. Otherwise both flags are looked up from the A/B manager on every call.
 */
package com.valdanor.pinduoduo.net_base.hera;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 *  网络层ab，exp 配置统一管理
 */
public class NetworkExpManager {
    private static volatile NetworkExpManager instance;

    private final String tag = "NetworkExpManager";

    /**
     * Static, so the flag is read from the A/B manager once per process and cached. It is used
     * only while feature C is on.
     */
    private static final LazyAbFlag webMultiActiveFlag = new LazyAbFlag("ab_gray_enable_web_multi_active_6460", false, false);

    public static NetworkExpManager getInstance() {
        if (instance == null) {
            synchronized (NetworkExpManager.class) {
                if (instance == null) {
                    instance = new NetworkExpManager();
                }
            }
        }
        return instance;
    }



    /**
     * Host:port pairs already connected to in this process; a bounded set of keys.
     */
    private final Set<String> recordedConnections = Collections.synchronizedSet(new HashSet<String>());

    private NetworkExpManager() {
        // no-op
    }

    /**
     * Logs the first request of this process to each host and port, with the experiment state it
     * ran under.
     */
    public void recordConnection(NetworkOptExpModel expModel, String host, String method, String port) {
        // A null host or port becomes the text "null" in the key.
        String key = host + ":" + port;
        // Once 256 keys are stored, nothing new is added or logged. add returns false for a key
        // already present, so each host:port logs at most once.
        if (recordedConnections.size() < 256 && recordedConnections.add(key)) {
            Logger2.info(tag, "recordConnection first %s %s, exp:%s", method, key, expModel);
        }
    }


    public void assembleModel(NetworkOptExpModel expModel, String biz, String host, String taskId) {
        boolean isWebMultiActiveAbTrue;
        if (OptNetUtils.isFeatureCEnabled()) {
            expModel.f_exp_sl_add_extra_common_header = true;
            isWebMultiActiveAbTrue = webMultiActiveFlag.getFlag();
        } else {
            // This flag defaults to true, whereas the multi-active flag below defaults to false.
            expModel.f_exp_sl_add_extra_common_header = AbTestManager.getAbTest().isFlowControl("ab_extra_common_header_enable_4530", true);
            isWebMultiActiveAbTrue = AbTestManager.getAbTest().isFlowControl("ab_gray_enable_web_multi_active_6460", false);
        }

        expModel.isWebMultiActive = isWebMultiActiveAbTrue;
        Logger2.info(tag, "assembleNetworkOptExpModel:%s, isWebMultiActiveAbTrue:%s", expModel,  isWebMultiActiveAbTrue);
    }


}
