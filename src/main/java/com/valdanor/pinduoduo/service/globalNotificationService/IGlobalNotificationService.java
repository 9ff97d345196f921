/*
 * Module service for showing global message previews from a PushEntity or GlobalEntity, with
 * switches for global notices, sound and vibration and a getter for the notification config.
 */
package com.valdanor.pinduoduo.service.globalNotificationService;

import com.valdanor.pinduoduo.entity.GlobalEntity;
import com.valdanor.pinduoduo.push.PushEntity;
import com.valdanor.router.ModuleService;

public interface IGlobalNotificationService extends ModuleService {

    public static final String TAG = "IGlobalNotificationService";

    /**
     * @param globalEvent 全局预览消息
     */
    void showGlobalWindow(PushEntity globalEvent, int mode);
    boolean allowGlobalNotify(); // 是否允许全局消息
    void enableGlobalNotification(boolean enable);
    void enableSound(boolean enable);
    void enableVibration(boolean enable);
    com.valdanor.pinduoduo.j.a_2 getNotificationConfig();

    /**
     * The unqualified a_2 here is this package's own type, not the j.a_2 returned by
     * getNotificationConfig.
     */
    void sendShowGlobalNotificationMsg(GlobalEntity entity, a_2 onClickListener);
}
