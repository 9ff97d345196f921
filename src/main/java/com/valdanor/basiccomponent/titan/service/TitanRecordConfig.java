/*
 * A singleton holding a set of names read once from remote config, under the key configKey, when
 * the singleton is first built. TitanRecordUtil.recordInner uses the set to skip reports whose URL
 * matches an entry. The default is a JSON array literal used when the config has no value. Nothing
 * reloads the set afterwards.
 */
package com.valdanor.basiccomponent.titan.service;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TitanRecordConfig {
    private static final String configKey = "net_logger.titaninner";
    private static final String defaultValue = "[\n    \"NtfDataLiteAck\",\"MLiteAck\", \"MNotifyAck\", \"NotifyInnerAck\", \"MNotifyInnerAck\", \"SvrPong\", \"MSyncAck\", \"Ack\"\n]";
    private static final String logTag = "NetLog.TitanRecordConfig";
    private Set<String> processInnerSet;

    private static class ConfigHolder {
        private static final TitanRecordConfig instance = new TitanRecordConfig();

        private ConfigHolder() {
        }
    }

    public static TitanRecordConfig getInstance() {
        return ConfigHolder.instance;
    }

    /**
     * If the JSON parses to null, the set stays empty and recordInner skips nothing.
     */
    private TitanRecordConfig() {
        this.processInnerSet = new CopyOnWriteArraySet();
        String json = ConfigServiceProxy.getInstance().getConfiguration("net_logger.titaninner", defaultValue);
        List<String> processInnerList = JSONFormatUtils.fromJson(json, List.class);
        Logger2.info(logTag, "get processInnerList: %s", processInnerList);
        if (processInnerList != null) {
            this.processInnerSet.addAll(processInnerList);
        }
    }

    /**
     * Returns the live set itself, so any change a caller makes is seen by every other user.
     */
    public Set<String> getProcessInnerSet() {
        return this.processInnerSet;
    }
}
