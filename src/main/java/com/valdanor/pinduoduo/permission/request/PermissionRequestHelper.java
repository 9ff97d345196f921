/*
 * Keeps a static table of pending callbacks and carries a permission request from start to result.
 * startPermissionRequest registers the caller's callbacks under hash codes, packs the request into
 * intent extras and launches PermissionRequestActivityV2. That activity later calls
 * onPermissionRequestResult or onSimpleRequestResult, which take the callbacks out by code, update
 * stored permission state through handlePermissionChange, and report success or failure. On the
 * default path, the caller's request code picks the permission name, the toast text and the
 * settings target. removeCallbacks clears whatever entries the activity still holds when it is
 * destroyed.
 */
package com.valdanor.pinduoduo.permission.request;

import android.Manifest;
import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.melvetor.android.common.util.NoopUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.permission.change.PermissionChange.ChangeType;
import com.valdanor.pinduoduo.permission3.PermissionNotifier;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.permission.PermissionManager.CallBack;
import com.valdanor.pinduoduo.permission.PermissionManager.CallBackMarker;
import com.valdanor.pinduoduo.permission.PermissionManager.ResultCallBack;
import com.valdanor.pinduoduo.permission.PermissionManager.SceneCallBack;
import com.valdanor.pinduoduo.permission.compat.PermissionTracker;
import com.valdanor.pinduoduo.permission.compat.PermissionActivityCompat;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.util.StringFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * helper for permission request
 */
public class PermissionRequestHelper {

    private static final String TAG = "PermissionRequestHelper";

    // 等待权限结果的回调，key 为回调对象的 hashCode
    private static HashMap<Integer, PermissionManager.CallBackMarker> pendingCallbacks = new HashMap<>();

    /**
     * Each code is removed on its own. Codes that were never registered, or were already taken by
     * a result handler, are simply absent.
     */
    public static void removeCallbacks(int... callbackCodes) {
        for (int callbackId : callbackCodes) {
            pendingCallbacks.remove(callbackId);
        }
    }

    /**
     *
     * open the applications settings for low code version
     */
    public static void openSettingForLowVersion(Activity activity, String[] permissions, int settingCallbackCode) {
        // Only the setting callback is looked up, and only permissions[0] is sent to the settings
        // page; the rest of the array is ignored. If the entry is not a ResultCallBack, settings
        // open with an empty string in place of a callback.
        CallBackMarker callBackMarker = SafeCollections.mapGet(pendingCallbacks, settingCallbackCode);
        if (callBackMarker instanceof ResultCallBack) {
            Logger2.info(TAG, "low version android set permission with callback");
            PermissionManager.settingPermission(activity, permissions[0], (ResultCallBack) callBackMarker);
        } else {
            Logger2.info(TAG, "low version android set permission without callback");
            PermissionManager.settingPermission(activity, permissions[0], "");
        }
    }

    /**
     *
     * 通过 PermissionRequestActivityV2 发起权限请求
     */
    public static void startPermissionRequest(String htmlString, String confirmText, String cancelText, Map<String, String> pageContext, CallBack callBack, ResultCallBack settingCallBack, int permissionCode, boolean useDefault, String... permissions) {
        // An empty request returns before any callback is stored, so the caller's callbacks are
        // never invoked.
        if (permissions == null || permissions.length == 0) {
            Logger2.info(TAG, "permissions is empty, return");
            return;
        }

        // This is the same check the activity makes in onCreate. Returning here also skips
        // callback registration, so a refused request ends with no callback at all.
        if (PermissionRequestActivity.isReentryLimited()) {
            return;
        }

        Intent intent = new Intent(PddActivityThread.getApplication(), PermissionRequestActivityV2.class);
        if (callBack != null) {
            // The key is the callback's hash, sent to the activity as an int extra. The activity
            // hands it back to the result handlers, which remove the entry. If the launch below
            // throws, the entry stays in the table.
            int callbackId = SafeCollections.safeHashCode(callBack);
            SafeCollections.mapPut(pendingCallbacks, callbackId, callBack);
            intent.putExtra("callbackCode", callbackId);
        }

        if (settingCallBack != null) {
            int settingCallbackCode = SafeCollections.safeHashCode(settingCallBack);
            SafeCollections.mapPut(pendingCallbacks, settingCallbackCode, settingCallBack);
            intent.putExtra("settingCallbackCode", settingCallbackCode);
        }

        if (pageContext != null) {
            // The context is copied into a HashMap, which is Serializable and can travel as an
            // extra. The activity reads it back only if it is a Map.
            intent.putExtra("page_context", new HashMap<>(pageContext));
        }

        intent.putExtra("permissions", permissions);
        intent.putExtra("permissionCode", permissionCode);
        intent.putExtra("default", useDefault);
        intent.putExtra("htmlString", htmlString);
        intent.putExtra("confirmText", confirmText);
        intent.putExtra("cancelText", cancelText);

        // Only SceneCallBack callers get the explanatory popup. The scene extra is added only when
        // it is non-empty.
        if (callBack instanceof SceneCallBack) {
            SceneCallBack sceneCallBack = (SceneCallBack) callBack;
            intent.putExtra("show_popup", true);
            if (!TextUtils.isEmpty(sceneCallBack.scene)) {
                intent.putExtra("scene", sceneCallBack.scene);
            }
        }
        Logger2.info(TAG, "request permission with new activity");
        // Launching from the live top activity keeps the request in that activity's task. The task
        // id, class name and hex hash are sent along so that PermissionRequestActivityV2 can find
        // the same activity when restoring.
        Activity activity = com.valdanor.pinduoduo.util.ActivityTracker.getInstance().getTopActivity();
        try {
            if (!com.valdanor.pinduoduo.util.ActivityTracker.isActivityDead(activity)) {
                intent.putExtra("task_id", activity.getTaskId());
                intent.putExtra("activity_name", activity.getClass().getName());
                intent.putExtra("activity_hash", Integer.toHexString(activity.hashCode()));
                SensitiveApiGuard.startActivitySafe(activity, intent);
                Logger2.info(TAG, "start activity with standard mode");
            } else {
                // 如果当前已不存在正常的 activity，以 new task 方式启动
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An application context needs FLAG_ACTIVITY_NEW_TASK to start an activity, which
                // is why the flag is added just above. The log records the process, the foreground
                // state and the top activity that was rejected.
                SensitiveApiGuard.startActivitySafe(NewBaseApplication.getApplication(), intent);
                Logger2.info(TAG, "start activity with flag new task, process: " +
                        PddActivityThread.currentProcessName() +
                        ", foreground: " + com.valdanor.pinduoduo.basekit.commonutil.AppUtils.isAppForeground(NewBaseApplication.getContext()) +
                        ", current activity: " + activity);
            }

        } catch (Exception e) {
            // A launch failure is only logged. Callbacks that were already registered are neither
            // called nor removed here.
            Logger2.info(TAG, e);
        }
    }

    /**
     *
     * 只回调 CallBack，不引导去设置页
     */
    static void onSimpleRequestResult(PermissionRequestActivity activity, int requestCode, String[] permissions, int[] grantResults, int callbackCode) {
        // The activity is dismissed first. The callback is then taken out of the table, so it can
        // fire at most once.
        PermissionActivityCompat.dismiss(activity);
        CallBackMarker callBackMarker = pendingCallbacks.remove(callbackCode);
        // Granted means every result is 0, which is PackageManager.PERMISSION_GRANTED. For
        // example, results [0, -1] for two permissions turn granted false at i = 1.
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (SafeCollections.arrayGet(grantResults, i) != 0) {
                granted = false;
                break;
            }
        }
        // An empty permissions array counts as failure, even though the loop above never ran.
        if (permissions.length == 0) {
            granted = false;
        }
        // Stored permission state is updated before the callback is told the outcome.
        handlePermissionChange(requestCode, granted, permissions, grantResults);
        if (callBackMarker instanceof CallBack) {
            if (granted) {
                ((CallBack) callBackMarker).onSuccessCallBack();
                Logger2.info(TAG, "onSimpleRequestCallBack.callback success");
            } else {
                ((CallBack) callBackMarker).onFailedCallBack();
                Logger2.info(TAG, "onSimpleRequestCallBack.callback failed");
            }
        } else {
            Logger2.info(TAG, "onSimpleRequestCallBack.not found callback");
        }
    }

    /**
     *
     * 被拒时展示 toast 或引导去设置页，再回调 CallBack
     */
    static void onPermissionRequestResult(PermissionRequestActivity activity, int requestCode,
                                          String[] permissions, int[] grantResults, int callbackCode, int settingCallbackCode,
                                          String htmlString,String confirmText,String cancelText) {
        List<String> rejectPermissions = new ArrayList<>();
        // Collects every permission whose result is not 0, that is, not granted.
        for (int i = 0; i < permissions.length; i++) {

            if (SafeCollections.arrayGet(grantResults, i) != 0) {
                rejectPermissions.add(permissions[i]);
            }
        }
        // Null for codes outside 2 to 11. Those codes reach the default branch below when
        // something is refused.
        String perName = getPermissionName(requestCode);
        // needDisplay is true when any permission was refused or the array is empty. The same flag
        // decides the callback outcome at the end.
        boolean needDisplay = SafeCollections.listSize(rejectPermissions) != 0 || permissions.length == 0;
        if (needDisplay) {
            // 权限被拒/禁止
            Logger2.info(TAG, "onPermissionRequestCallBack.permissions request deny or never ask");
            // The setting callback is taken out here in every refusal branch, including the
            // rationale branches that only report a toast and never pass it on.
            CallBackMarker callBackMarker = pendingCallbacks.remove(settingCallbackCode);
            ResultCallBack settingCallBack = null;
            if (callBackMarker instanceof ResultCallBack) {
                settingCallBack = (ResultCallBack) callBackMarker;
            }
            switch (requestCode) {
                case 11: {
                    // Case 11 checks all three media permissions. A rationale for any of them
                    // means the system can still ask again, so only a toast event is reported and
                    // tracked as -1, and no settings page opens.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_VIDEO) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_AUDIO)
                    ) {
                        // 用户第一次拒绝，展示理由弹层时，拒绝事件，主动关闭
                        NoopUtils.reportEvent(activity, StringFacade.getString(R.string.permission_all_media_toast));
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -1);
                        PermissionActivityCompat.dismiss(activity);
                    } else {
                        // 不在解释列表之内
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -2);
                        // Without a rationale the system dialog will not show again, so the user
                        // is sent to settings with the caller's texts and setting callback. This
                        // branch tracks -2 where the rationale branch tracks -1.
                        PermissionManager.settingPermission(activity, perName, htmlString, confirmText, cancelText, settingCallBack);
                    }
                    break;
                }
                case 9: {
                    // Same as case 11, but only images and video are checked.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_VIDEO)) {
                        // 用户第一次拒绝，展示理由弹层时，拒绝事件，主动关闭
                        NoopUtils.reportEvent(activity, StringFacade.getString(R.string.permission_images_and_video_toast));
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -1);
                        PermissionActivityCompat.dismiss(activity);
                    } else {
                        // 不在解释列表之内
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -2);
                        PermissionManager.settingPermission(activity, perName, htmlString, confirmText, cancelText, settingCallBack);
                    }
                    break;
                }
                case 5: {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // 用户第一次拒绝，展示理由弹层时，拒绝事件，主动关闭
                        NoopUtils.reportEvent(activity, StringFacade.getString(R.string.permission_storage_toast));
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -1);
                        PermissionActivityCompat.dismiss(activity);
                    } else {
                        // 不在解释列表之内
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -2);
                        // Settings open for WRITE_EXTERNAL_STORAGE here, not for
                        // READ_EXTERNAL_STORAGE, which is the name perName holds for code 5.
                        PermissionManager.settingPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, htmlString, confirmText, cancelText, settingCallBack);
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10: {
                    // Each of these codes maps to a single permission, so the rationale check uses
                    // perName directly and the toast text comes from getRationaleToast.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perName)) {
                        // 用户第一次拒绝，展示理由弹层时，拒绝事件，主动关闭
                        NoopUtils.reportEvent(activity, getRationaleToast(requestCode));
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -1);
                        PermissionActivityCompat.dismiss(activity);
                    } else {
                        // 不在解释列表之内
                        PermissionTracker.trackAuthorizeForActivity(activity, perName, -2);
                        PermissionManager.settingPermission(activity, perName, htmlString, confirmText, cancelText, settingCallBack);
                    }
                    break;
                }
                default:
                    // Unknown codes only report the default toast, with no tracking and no
                    // settings page.
                    NoopUtils.reportEvent(activity, StringFacade.getString(R.string.permission_default_toast));
                    PermissionActivityCompat.dismiss(activity);
            }
        } else {
            // 权限全部允许
            Logger2.info(TAG, "onPermissionRequestCallBack.permissions request all granted");
            PermissionActivityCompat.dismiss(activity);
            // Tracking with 0 needs a known permission name, so unknown codes skip it.
            if (perName != null)
                PermissionTracker.trackAuthorizeForActivity(activity, perName, 0);
        }
        // granted is simply the inverse of needDisplay, so an empty array also reports failure
        // here.
        boolean granted = !needDisplay;
        handlePermissionChange(requestCode, granted, permissions, grantResults);
        // The main callback is taken out last, after any toast event or settings prompt has
        // started.
        final CallBackMarker callBackMarker = pendingCallbacks.remove(callbackCode);
        if (callBackMarker instanceof CallBack) {
            if (needDisplay) {
                ((CallBack) callBackMarker).onFailedCallBack();
                Logger2.info(TAG, "onPermissionRequestCallBack.callback failed");
            } else {
                ((CallBack) callBackMarker).onSuccessCallBack();
                Logger2.info(TAG, "onPermissionRequestCallBack.callback success");
            }
        } else {
            Logger2.info(TAG, "onPermissionRequestCallBack.not found callback");
        }
    }
    /**
     * Codes 5, 9 and 11 never reach here because their cases pick their own strings. Any other
     * code falls back to the default toast.
     */
    private static String getRationaleToast(int requestCode) {
        String toastContent;
        switch (requestCode) {
            case 2:
                toastContent = StringFacade.getString(R.string.permission_record_toast);
                break;
            case 3:
                toastContent = StringFacade.getString(R.string.permission_camera_toast);
                break;
            case 4:
                toastContent = StringFacade.getString(R.string.permission_contacts_toast);
                break;
            case 6:
                toastContent = StringFacade.getString(R.string.permission_location_toast);
                break;
            case 7:
                toastContent = StringFacade.getString(R.string.permission_notification_toast);
                break;
            case 8:
                toastContent = StringFacade.getString(R.string.permission_activity_recognition_toast);
                break;
            case 10:
                toastContent = StringFacade.getString(R.string.permission_audio_toast);
                break;
            default:
                toastContent = StringFacade.getString(R.string.permission_default_toast);
        }
        return toastContent;
    }

    /**
     *
     * 处理权限变化
     */
    private static void handlePermissionChange(int requestCode, boolean success, String[] permissions, int[] results) {
        // Both stay null for any permission other than contacts, storage or location, so no
        // notification follows for those.
        String message = null;
        ChangeType type = null;
        Logger2.info(TAG, "dealWithPermissionChange.requestCode:%s, hasPermission:%s", requestCode, success);
        // With no first permission there is nothing to classify, so the method returns early.
        if (permissions == null || permissions.length == 0) {
            Logger2.error(TAG, "permission is nil");
            return;
        }
        // Only permissions[0] decides the category, so a mixed request is recorded under its first
        // permission. For example, [ACCESS_COARSE_LOCATION, CAMERA] counts as a location change.
        if (SafeCollections.safeEquals(Manifest.permission.READ_CONTACTS, permissions[0])) {
            type = ChangeType.PERM_CHANGE_CT;
            message = PermissionManager.updateContactPermission(true, success);
        } else if (SafeCollections.safeEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions[0]) ||
                SafeCollections.safeEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0])) {
            type = ChangeType.PERM_CHANGE_STG;
            message = PermissionManager.updateStgPermission(true, success);
        } else if (SafeCollections.safeEquals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[0]) || SafeCollections.safeEquals(Manifest.permission.ACCESS_COARSE_LOCATION, permissions[0])) {
            type = ChangeType.PERM_CHANGE_LOC;
            message = PermissionManager.updateLocPermission(true, success);
        }
        // Listeners are notified only when an update returned a non-empty message and a category
        // was matched.
        if (!TextUtils.isEmpty(message) && type != null) {
            PermissionNotifier.notifyPermissionChange(false, type);
        }
        Logger2.info(TAG, "cancel permission change message: " + true);
    }
    /**
     * Maps request codes 2 to 11 to permission names, and any other code to null. Code 11 gives a
     * custom permission string rather than a system constant.
     */
    private static String getPermissionName(int requestCode) {
        switch (requestCode) {
            case 2: return Manifest.permission.RECORD_AUDIO;
            case 3: return Manifest.permission.CAMERA;
            case 4: return Manifest.permission.READ_CONTACTS;
            case 5: return Manifest.permission.READ_EXTERNAL_STORAGE;
            case 6: return Manifest.permission.ACCESS_FINE_LOCATION;
            case 7: return Manifest.permission.POST_NOTIFICATIONS;
            case 8: return Manifest.permission.ACTIVITY_RECOGNITION;
            case 9: return Manifest.permission.READ_MEDIA_IMAGES;
            case 10: return Manifest.permission.READ_MEDIA_AUDIO;
            case 11: return "xunmeng.permission.READ_EXTERNAL_ALL_MEDIA";
            default:return null;
        }
    }
}
