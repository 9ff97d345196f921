package com.valdanor.pinduoduo.net_base.hera;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;

/**
 *  网络层ab，exp 配置统一管理
 */
public class NetworkExpManager {
    private static volatile NetworkExpManager instance;

    private final String tag = "NetworkExpManager";

    /**
     * Same key as the live read below, but read once and cached for the process.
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



    private NetworkExpManager() {
        // no-op
    }


    public void assembleModel(NetworkOptExpModel expModel, String biz, String host, String taskId) {
        boolean isWebMultiActiveAbTrue;
        // With feature C on, the header flag is forced true and the multi-active value comes from
        // the cache. Otherwise both are read from AB on every call, with defaults true and false.
        if (OptNetUtils.isFeatureCEnabled()) {
            expModel.f_exp_sl_add_extra_common_header = true;
            isWebMultiActiveAbTrue = webMultiActiveFlag.getFlag();
        } else {
            expModel.f_exp_sl_add_extra_common_header = AbTestManager.getAbTest().isFlowControl("ab_extra_common_header_enable_4530", true);
            isWebMultiActiveAbTrue = AbTestManager.getAbTest().isFlowControl("ab_gray_enable_web_multi_active_6460", false);
        }

        expModel.isWebMultiActive = isWebMultiActiveAbTrue;
        Logger2.info(tag, "assembleNetworkOptExpModel:%s, isWebMultiActiveAbTrue:%s", expModel,  isWebMultiActiveAbTrue);
    }


}
