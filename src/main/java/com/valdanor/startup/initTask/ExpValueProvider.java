/*
 * Supplies experiment values to the media core by looking up the region and key in the remote
 * config singleton.
 */
package com.valdanor.startup.initTask;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigImpl;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class ExpValueProvider implements ExpConfigImpl {
    @Override
    public String getConfig(String region, String key) {
        return RemoteConfig.instance().getExpValue(region, key);
    }
}
