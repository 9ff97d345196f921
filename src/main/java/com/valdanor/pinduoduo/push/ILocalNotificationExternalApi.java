/*
 * A routable module service, keyed by LOCAL_NOTIFICATION_EXTERNAL_API, that classifies business
 * ids as local notifications and reports notification stay-duration data.
 */
package com.valdanor.pinduoduo.push;

import com.valdanor.router.ModuleService;

import java.util.Map;

public interface ILocalNotificationExternalApi extends ModuleService {
    String LOCAL_NOTIFICATION_EXTERNAL_API = "local_notification_external_api";

    /**
     * 判断是否是本地通知
     *
     * @param businessId 通知类型
     */
    boolean isLocalNotification(int businessId);

    /**
     * 获取通知停留时长信息
     */
    Map<Integer, Object> getNotificationDurationInfo();
}
