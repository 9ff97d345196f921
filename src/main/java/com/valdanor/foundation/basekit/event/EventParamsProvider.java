/*
 * Supplies the event library with common report parameters, the report URL, and empty config and
 * signature answers. Native events get a fixed set of user, app, device, time and location fields.
 * Events that are not native get an empty map. The report endpoint is the tc host with /t.gif
 * appended. Domain config, general config and signature all return null.
 */
package com.valdanor.foundation.basekit.event;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.utils.LocationEntity;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.delegate.EventDelegateImpl;
import com.valdanor.pinduoduo.event.entity.Event;

import java.util.HashMap;
import java.util.Map;

public class EventParamsProvider implements EventDelegateImpl {
    @Override
    public Map<String, String> getCommonParamsWithEvent(String biz, Event event) {
        Map<String, String> paramsMap = new HashMap<>();
        // Only native events get the common fields; for any other event the returned map is empty,
        // not null.
        if (event.isFromNative()) {

            SafeCollections.put(paramsMap, "user_id", AppContext.getInstance().getAccountManager().getUserId());
            //必传 “express”即可
            SafeCollections.put(paramsMap, "biz_app", "express");
            //版本号
            SafeCollections.put(paramsMap, "app_version", AppBuildInfo.getVersionName());
            // String concatenation turns each value into text; a null reference would become the
            // text "null".
            SafeCollections.put(paramsMap, "time", TimeStamp.getRealLocalTimeV2() + "");
            // A new UUID per call, so each reported event carries its own log_id.
            SafeCollections.put(paramsMap, "log_id", StringUtil.get32UUID());
            SafeCollections.put(paramsMap, "platform", "Android");
            SafeCollections.put(paramsMap, "network", NetworkUtils.getNetworkSubType() + "");
            // Location is read from static LocationEntity fields at the moment the event is built,
            // so it reflects the last stored fix.
            SafeCollections.put(paramsMap, "latitude", LocationEntity.latitude + "");
            SafeCollections.put(paramsMap, "longitude", LocationEntity.longitude + "");
            SafeCollections.put(paramsMap, "provider", LocationEntity.provider + "");
            SafeCollections.put(paramsMap, "accuracy", LocationEntity.accuracy + "");
        }
        return paramsMap;
    }

    @Override
    public String getUrlWithEvent(Event event) {
        // The full URL is the tc host for the current service environment with "/t.gif" appended.
        return ServiceEnv.getTcHost().concat("/t.gif");
    }

    @Override
    public EventDomainConfig getDomainConfig(String domain) {
        // 如果领域专有配置为空，请返回null
        return null;
    }

    @Override
    public EventGeneralConfig getGeneralConfig() {
        return null;
    }

    @Override
    public Map<String, String> getSignatureWithEvent(String biz, String identify, String sessionId) {
        // 无需签名，请返回null
        return null;
    }
}
