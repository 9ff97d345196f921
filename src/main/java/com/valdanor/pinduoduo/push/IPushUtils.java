/*
 * Declares the global push service, which takes newly received pushes and shows push, unified and
 * entity-based notifications through several overloads. It also clears notifications. Most of the
 * show calls take a callback, and PUSHUTILS_INTERFACE gives the service's name.
 */
package com.valdanor.pinduoduo.push;

import android.content.Context;
import android.net.Uri;

import com.valdanor.pinduoduo.push.refactor.a.NotificationCallback;
import com.valdanor.router.GlobalService;

import java.util.Map;

public interface IPushUtils extends GlobalService {

    void onReceiveNewPush(Uri uri, String pushBody);

    void showPushNotification(Context context, String title, String msg, PushCallback pushCallback);

    void showPushNotification(Context context, String title, String msg, int notificationId, Map<String, String> custom, PushCallback pushCallback);

    void showPushNotification(Context context, String title, String content, int id, PushCallback pushCallback);

    void showPushNotification(Context context, String requestId, String uniquePushProd);

    void showUnifyNotification(String pushInfo, int delayMsg, PushCallback pushCallback);

    void showUnifyNotification(String pushMsg, PushCallback pushCallback);

    void clearNotification();

    void showNotification(Context context, PushEntity entity, int businessType, NotificationCallback notificationCallback);

    /**
     * This forwards to the four-argument showNotification with a null NotificationCallback, so
     * implementations of that method must accept a null callback.
     */
    @Deprecated
    default void showNotification(Context context, PushEntity entity, int businessType) {
        showNotification(context, entity, businessType, null);
    }

    String PUSHUTILS_INTERFACE = "PushUtils";
}
