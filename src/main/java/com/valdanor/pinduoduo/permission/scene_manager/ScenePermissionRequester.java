/*
 * Runs scene-scoped Android permission requests on the main thread. requestPermission checks the
 * builder against ScenePermissionConfig and then takes one of three paths: it goes straight to the
 * per-scene switch check when the permissions are already granted, it lets the refuse mode decide
 * below API 23, or it launches ScenePermissionRequestActivity. The activity reports back through
 * onRequestPermissionsResult or onRequestPermissionException, which find the builder in
 * pendingBuilders by request code. A denial can lead to a settings dialog and a jump to system
 * settings, and a MessageCenter receiver re-checks the grants when the app comes back to the
 * foreground. Results reach the caller through notifyCallback.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.ToastUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.c.AlertDialogHelper;
import com.valdanor.pinduoduo.appstate.IdleStateHelper;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.change.PermissionChange;
import com.valdanor.pinduoduo.permission3.PermissionNotifier;
import com.valdanor.pinduoduo.permission.PermissionSettingsHelper;
import com.valdanor.pinduoduo.permission.compat.PermissionActivityCompat;
import com.valdanor.pinduoduo.permission.compat.PermissionStateStore;
import com.valdanor.pinduoduo.permission.compat.PermissionTracker;
import com.valdanor.pinduoduo.popup.PopupFactory;
import com.valdanor.pinduoduo.popup.api.PopupParams;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.pinduoduo.util.ActivityTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenePermissionRequester {

    /**
     * The one receiver waiting for the app to return from system settings. It is set by
     * listenForAppForeground and cleared by the receiver itself after it handles the foreground
     * message. Each new listen call replaces the reference.
     */
    private static AppForegroundReceiver settingReceiver;

    /**
     * Evaluated once at class load. It is true when the AB flag is on or when AppBuildConfig is
     * not ready yet, and it is combined with the idle state in shouldFilterInBackground.
     */
    private static final boolean filterInBackground = StartupAbHelper.getAb("ab_scene_permission_filter_in_bg_65300", false) || !AppBuildConfig.isReady();

    /**
     * Builders waiting for ScenePermissionRequestActivity to answer, keyed by
     * SafeCollections.hashCode(builder), which is also sent as the request_code extra. An entry is
     * removed by the result or exception callback, or at once if starting the activity throws.
     */
    private static final Map<Integer, PermissionRequestBuilder> pendingBuilders = new HashMap<>();

    /**
     * Compared with == against getRefuseMode(). A value other than GO_SETTINGS or CALLBACK_FAIL,
     * such as NONE (0), takes the default branch, where the outcome depends on the activity state
     * and the rationale flag.
     */
    public static class RefuseMode {
        public static int REFUSE_MODE_NONE = 0;
        public static int REFUSE_GO_SETTINGS = 1;
        public static int REFUSE_CALLBACK_FAIL = -1;
    }

    /**
     * Requests are dropped only when the filter flag is set and IdleStateHelper reports the app as
     * not idle.
     */
    private static boolean shouldFilterInBackground() {
        return filterInBackground && !IdleStateHelper.isIdle();
    }

    /**
     * Entry point. The gates run in a fixed order: main looper, background filter, null scene,
     * empty permissions, group resolution, multi-scene match, and scene allowance. Each failing
     * gate reports false synchronously and returns, so a later gate may assume every earlier one
     * passed. Once past the gates, the flow forks on the current grant state and the OS level.
     */
    public static void requestPermission(PermissionRequestBuilder permissionRequestBuilder) {
        Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s subScene:%s ,permissions:%s", SafeCollections.hashCode(permissionRequestBuilder), permissionRequestBuilder.getScene(), Arrays.toString(permissionRequestBuilder.getPermissions()));
        // Requests made off the main thread fail at once, because the later steps read the top
        // activity and show dialogs or start activities.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s not in main looper", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        if (shouldFilterInBackground()) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s in background", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        if (permissionRequestBuilder.getScene() == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s scene is null", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        // An empty permission array is accepted only when the builder is flagged for write
        // storage.
        if (permissionRequestBuilder.getPermissions().length == 0 && !permissionRequestBuilder.isWriteStorage()) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s permission is empty", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        // pair.first is true when the permissions resolved to more than one permission group,
        // which is rejected. pair.second is the single group id, or null when none matched. A null
        // id skips the scene allowance check below and makes startRequestActivity send the raw sub
        // scene instead of a group and scene.
        Pair<Boolean, String> pair = ScenePermissionConfig.getInstance().resolveGroupAndFlag(permissionRequestBuilder.getPermissions());
        if (NullUnboxGuard.unboxBoolean(pair.first)) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s permissions matched many permissionId", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }
        // Rejects the request when the config maps this group and sub scene to more than one
        // scene, because a single scene is needed to key the switch cache later.
        if (ScenePermissionConfig.getInstance().isPermissionInMultipleScenes(pair.second, permissionRequestBuilder.getScene())) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s subScene matched many scene", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        if (pair.second != null &&
                !ScenePermissionConfig.getInstance().isSceneAllowed(permissionRequestBuilder.getScene(), pair.second)) {
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s subScene is invalid", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        // 如果已经授予权限，检查开关是否打开
        if (ScenePermissionChecker.isPermissionGranted(permissionRequestBuilder.getPermissions())) {
            // Already granted, so no system dialog is needed. directEnableSwitch is false here, so
            // if the scene switch is off the user is asked through the switch dialog rather than
            // having it turned on silently.
            ScenePermissionRequester.checkScenePermissionSwitch(permissionRequestBuilder, false);
        } else {
            // Below API 23 there is no runtime request dialog to show, so the refuse mode alone
            // decides whether to open settings, fail, or show the in-app settings dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (permissionRequestBuilder.getRefuseMode() == RefuseMode.REFUSE_GO_SETTINGS) {
                    Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,direct go system settings", SafeCollections.hashCode(permissionRequestBuilder));
                    // Only the first permission picks the settings page to open.
                    ScenePermissionRequester.goToSystemSettings(permissionRequestBuilder, permissionRequestBuilder.getPermissions()[0]);
                } else if (permissionRequestBuilder.getRefuseMode() == RefuseMode.REFUSE_CALLBACK_FAIL) {
                    Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,direct callback fail", SafeCollections.hashCode(permissionRequestBuilder));
                    ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                } else {
                    // Default refuse mode: the settings dialog needs a live activity to attach to,
                    // and a missing or dead one reports false.
                    Activity activity = ActivityTracker.getInstance().getTopActivity();
                    if (activity == null || ActivityTracker.isActivityDead(activity)) {
                        Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,activity is finished", SafeCollections.hashCode(permissionRequestBuilder));
                        ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                    } else {
                        Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,setting permission", SafeCollections.hashCode(permissionRequestBuilder));
                        showSettingDialog(activity, permissionRequestBuilder);
                    }
                }
                return;
            }

            // API 23 and above: the permissions are requested through the system dialog, either
            // directly or through the popup branch.
            ScenePermissionRequester.dispatchPermissionRequest(permissionRequestBuilder, pair);
        }
    }

    /**
     * In test builds, when the group id is "position" and RomOsUtil's ROM check matches, the scene
     * text is shown in a popup on the top activity. Every other case goes to startRequestActivity.
     */
    private static void dispatchPermissionRequest(PermissionRequestBuilder permissionRequestBuilder, Pair<Boolean, String> pair) {
        if (AppBuildConfig.isTestBuild && TextUtils.equals(pair.second, "position") && RomOsUtil.isHuawei()) {
            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (activity == null) {
                ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                return;
            }

            // Builds the popup text from the group id, the configured scene for this group and sub
            // scene, the permissions, and the sub scene. An empty result means there is nothing to
            // show, so the request fails.
            String scene = SceneConfigResolver.resolveSceneValue(pair.second, ScenePermissionConfig.getInstance().findSceneForPermission(pair.second, permissionRequestBuilder.getScene()), permissionRequestBuilder.getPermissions(), permissionRequestBuilder.getScene());
            if (TextUtils.isEmpty(scene)) {
                ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                return;
            }


            // reset() clears the shared factory state before the fields are set. The tag carries
            // the group id, so with group "position" it becomes "permission_apply_position".
            PopupFactory.create().reset()
                    .setTag("permission_apply_" + pair.second)
                    .setMessage(scene)
                    .setSource("market_permission_request_highlayer.html")
                    .setParams(new PopupParams() {
                    })
                    .attachTo(activity);
        } else {
            ScenePermissionRequester.startRequestActivity(permissionRequestBuilder, pair);
        }
    }

    /**
     * Registers the builder in pendingBuilders before starting the activity, so the activity's
     * callback can find it through request_code. The extras carry either permission_id plus
     * permission_scene, when a group resolved, or permission_sub_scene when it did not.
     */
    private static void startRequestActivity(PermissionRequestBuilder permissionRequestBuilder, Pair<Boolean, String> pair) {
        Intent intent = new Intent(NewBaseApplication.getApplication(), ScenePermissionRequestActivity.class);
        int requestId = SafeCollections.hashCode(permissionRequestBuilder);
        SafeCollections.put(pendingBuilders, requestId, permissionRequestBuilder);
        intent.putExtra("request_code", requestId);
        intent.putExtra("permissions", permissionRequestBuilder.getPermissions());
        if (pair.second != null) {
            intent.putExtra("permission_id", pair.second);
            intent.putExtra("permission_scene", ScenePermissionConfig.getInstance().findSceneForPermission(pair.second, permissionRequestBuilder.getScene()));
        } else {
            intent.putExtra("permission_sub_scene", permissionRequestBuilder.getScene());
        }

        Activity activity = ActivityTracker.getInstance().getTopActivity();
        try {
            if (activity != null) {
                // Records whether a rationale would be shown before the request.
                // onRequestPermissionsResult logs this next to the value read after a denial.
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionRequestBuilder.getPermissions()[0]);
                permissionRequestBuilder.getRequestInfo().rationaleShown = shouldShowRequestPermissionRationale;
            }
            // When the tracked activity is reported dead, the request is launched from the
            // application context. Android needs FLAG_ACTIVITY_NEW_TASK for a launch from a
            // non-activity context.
            if (ActivityTracker.isActivityDead(activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SensitiveApiGuard.startActivitySafe(NewBaseApplication.getApplication(), intent);
                Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s start activity with flag new task, current activity:%s", permissionRequestBuilder.hashCode(), activity);
            } else {
                // Launching from a live activity uses no transition animation and passes that
                // activity's class name as activity_name.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("activity_name", activity.getClass().getName());
                SensitiveApiGuard.startActivitySafe(activity, intent);
                Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s start activity with standard mode", permissionRequestBuilder.hashCode());
            }
        } catch (Exception e) {
            // A failed launch must not leave the builder in the map, because no result would ever
            // remove it. The entry is dropped and the caller is told false.
            Logger2.info("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s start activity exception", SafeCollections.hashCode(permissionRequestBuilder));
            pendingBuilders.remove(requestId);
            Logger2.infoException("Pdd.ScenePermissionRequester", e);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
        }
    }

    /**
     * Called by the request activity when its request fails. remove() means a request code is
     * answered once, and a later call with the same code only logs.
     */
    static void onRequestPermissionException(int requestCode) {
        PermissionRequestBuilder permissionRequestBuilder = pendingBuilders.remove(requestCode);
        if (permissionRequestBuilder == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionException.PermissionRequestBuilder@%s find builder is null", requestCode);
            return;
        }
        Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionException.PermissionRequestBuilder@%s", requestCode);
        ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
    }

    /**
     * Handles the system result for a request started by startRequestActivity. The builder is
     * removed first, so a repeated delivery for the same code finds nothing. Every branch below
     * either dismisses the request activity or hands it to showSettingDialog, which dismisses it
     * when a button is pressed.
     */
    static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequestBuilder permissionRequestBuilder = pendingBuilders.remove(requestCode);
        if (permissionRequestBuilder == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%d find builder is null", requestCode);
            // With no builder there is nobody to notify, but the request activity is still closed
            // so it does not stay on screen.
            PermissionActivityCompat.dismiss(activity);
            return;
        }

        // Marked before the arrays are checked, so a malformed result still counts as a request
        // made.
        permissionRequestBuilder.getRequestInfo().hasRequested = true;

        // Android can deliver empty arrays when a request is interrupted. Arrays of different
        // lengths cannot be paired, so both cases count as a failure.
        if (permissions.length == 0 || permissions.length != grantResults.length) {
            Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission grant result exception", requestCode);
            PermissionActivityCompat.dismiss(activity);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        List<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (SafeCollections.intAt(grantResults, i) != PackageManager.PERMISSION_GRANTED) {
                Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission:%s not granted", requestCode, permissions[i]);
                deniedPermissions.add(permissions[i]);
            }
        }
        // A request for exactly the coarse and fine location pair succeeds when either one is
        // granted. For example, if the user picks approximate location, the coarse result is
        // granted and the fine result is denied. deniedPermissions then has one entry, yet
        // hasAllPermissionGranted is true. The "any granted" test uses ScenePermissionChecker
        // rather than grantResults.
        boolean allowPartialLocation = ScenePermissionChecker.isCoarseAndFineLocation(permissions) && ScenePermissionChecker.hasAnyGrantedPermission(permissions);
        boolean hasAllPermissionGranted = SafeCollections.size(deniedPermissions) == 0 || allowPartialLocation;
        Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s hasAllPermissionGranted:%s", requestCode, hasAllPermissionGranted);

        String firstPermission = permissions[0];
        // Only the first permission decides which change type, if any, is reported.
        reportPermissionChange(hasAllPermissionGranted, firstPermission);

        if (hasAllPermissionGranted) {
            PermissionActivityCompat.dismiss(activity);
            // Authorization is tracked with code 0 for granted, -1 for a denial ending in a toast
            // or a failure, and -2 when the user is sent toward settings.
            PermissionTracker.trackAuthorize(SafeCollections.get(permissionRequestBuilder.getPageContext(), "page_sn"), firstPermission, 0);
            // The user just granted the permission in the system dialog, so a scene switch that is
            // off is enabled directly without a second dialog.
            ScenePermissionRequester.checkScenePermissionSwitch(permissionRequestBuilder, true);
        } else {
            // After a denial, shouldShowRequestPermissionRationale returns true if the system
            // would still show its dialog next time, and false once it would not. The value is
            // saved on the request info and picks the branch below.
            boolean shouldShowAfter = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionRequestBuilder.getPermissions()[0]);
            permissionRequestBuilder.getRequestInfo().neverAskAgain = shouldShowAfter;
            Logger2.info("Pdd.ScenePermissionRequester", "shouldShowBefore: %s, shouldShowAfter:%s, isAutoRefuseBy System:%s", permissionRequestBuilder.getRequestInfo().rationaleShown, shouldShowAfter, permissionRequestBuilder.getRequestInfo().isPermanentlyDenied());
            // 用户拒绝权限，需要根据具体的refuseMode进行处理
            if (permissionRequestBuilder.getRefuseMode() == RefuseMode.REFUSE_GO_SETTINGS) {
                // The request activity is closed before leaving for system settings, and the
                // result arrives later through the foreground receiver.
                PermissionActivityCompat.dismiss(activity);
                Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission not granted,direct go system settings", requestCode);
                ScenePermissionRequester.goToSystemSettings(permissionRequestBuilder, firstPermission);
            } else if (permissionRequestBuilder.getRefuseMode() == RefuseMode.REFUSE_CALLBACK_FAIL) {
                PermissionActivityCompat.dismiss(activity);
                PermissionTracker.trackAuthorize(SafeCollections.get(permissionRequestBuilder.getPageContext(), "page_sn"), firstPermission, -1);
                Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission not granted,direct callback fail", requestCode);
                ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            } else {
                // Default refuse mode: a toast or a dialog needs a live activity, so a dead one
                // ends with false.
                if (ActivityTracker.isActivityDead(activity)) {
                    PermissionActivityCompat.dismiss(activity);
                    Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s current activity is finished", requestCode);
                    ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                    return;
                }

                // The system would still prompt next time, so a toast and a false result are
                // enough. Otherwise the only way forward is system settings, offered through the
                // dialog.
                if (shouldShowAfter) {
                    PermissionActivityCompat.dismiss(activity);
                    ToastUtil.showToast(NewBaseApplication.getContext(), permissionRequestBuilder.getDenyToast(firstPermission));
                    PermissionTracker.trackAuthorize(SafeCollections.get(permissionRequestBuilder.getPageContext(), "page_sn"), firstPermission, -1);
                    Logger2.info("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission not granted, show deny toast", requestCode);
                    ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                } else {
                    // 拒绝且不再显示理由，引导去设置页
                    PermissionTracker.trackAuthorize(SafeCollections.get(permissionRequestBuilder.getPageContext(), "page_sn"), firstPermission, -2);
                    // The request activity is left open here, and showSettingDialog closes it when
                    // either button is pressed.
                    ScenePermissionRequester.showSettingDialog(activity, permissionRequestBuilder);
                }
            }
        }
    }

    /**
     * Runs after the OS grant is confirmed and handles an in-app per-scene switch cached by
     * ScenePermissionSwitchHelper. It reports true early when the switch does not apply:
     * showSwitchEnable is off, no permission is managed, the AB flag is off, or no group matches.
     * It reports false when the sub scene or scene is missing or the scene is not allowed.
     * Otherwise an enabled cache gives true. A disabled cache is enabled directly when
     * directEnableSwitch is true, or offered through a dialog when it is false.
     */
    private static void checkScenePermissionSwitch(PermissionRequestBuilder permissionRequestBuilder, boolean directEnableSwitch) {
        if (!permissionRequestBuilder.showSwitchEnable) {
            Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s no need show switch dialog", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
            return;
        }

        String permission = null;
        // The first non-null managed permission wins. With two permissions where only the second
        // is managed, the second one is used for every lookup below.
        for (String temp : permissionRequestBuilder.getPermissions()) {
            if (temp != null && ScenePermissionConfig.getInstance().isManagedPermission(temp)) {
                permission = temp;
                break;
            }
        }

        if (permission == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s no permission manager", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
            return;
        }

        // 当前权限没有命中ab，无需弹窗
        if (!ScenePermissionConfig.getInstance().isPermissionSwitchOn(permission)) {
            Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s not hit ab", SafeCollections.hashCode(permissionRequestBuilder), permission);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
            return;
        }

        String subScene = permissionRequestBuilder.getScene();
        if (subScene == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "hasPermission.PermissionRequestBuilder@%s subScene is null", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        // A managed permission with no group id cannot key the cache, so the switch is treated as
        // not applying and the result is true.
        String permissionId = ScenePermissionConfig.getInstance().findGroupOfPermission(permission);
        if (permissionId == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s not matched permissionId", SafeCollections.hashCode(permissionRequestBuilder), permission);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
            return;
        }

        String scene = ScenePermissionConfig.getInstance().findSceneForPermission(permissionId, subScene);
        if (scene == null) {
            Logger2.info("Pdd.ScenePermissionRequester", "hasPermission.PermissionRequestBuilder@%s scene is null", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        if (!ScenePermissionConfig.getInstance().isSceneAllowed(subScene, permissionId)) {
            Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s not matched scene", SafeCollections.hashCode(permissionRequestBuilder), permission);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        // The cache is keyed by the pair of group id and scene, so the same group can be on in one
        // scene and off in another.
        if (ScenePermissionSwitchHelper.isPermCacheEnable(permissionId, scene)) {
            Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s switch is enable", SafeCollections.hashCode(permissionRequestBuilder), permission);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
        } else {
            if (!directEnableSwitch) {
                ScenePermissionRequester.enableScenePermission(permission, permissionId, permissionRequestBuilder, scene);
            } else {
                ScenePermissionSwitchHelper.setPermCacheEnable(true, permissionId, scene);
                Logger2.info("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission;%s direct enable switch", SafeCollections.hashCode(permissionRequestBuilder), permission);
                ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
            }
        }
    }

    /**
     * Asks the user to turn on the scene switch. A confirm writes the cache and reports true, and
     * a cancel reports false. An empty title from the config means there is no dialog to show, so
     * the request fails at once.
     */
    private static void enableScenePermission(String permission, String permissionId, PermissionRequestBuilder permissionRequestBuilder, String scene) {
        String desc = ScenePermissionConfig.getInstance().getPermissionTitle(permissionId, scene);
        if (TextUtils.isEmpty(desc)) {
            Logger2.info("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s permission;%s desc is empty", SafeCollections.hashCode(permissionRequestBuilder), permission);
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        Activity activity = ActivityTracker.getInstance().getTopActivity();
        // The dialog is attached to the page beneath ScenePermissionRequestActivity rather than to
        // the request activity itself.
        if (activity instanceof ScenePermissionRequestActivity) {
            activity = ActivityTracker.getInstance().getPreviousActivity();
        }

        if (ActivityTracker.isActivityDead(activity)) {
            Logger2.info("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s activity is finished", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }

        new PermissionSwitchDialog(activity)
                .setContent(desc)
                .setConfirmListener((view) -> {
                    ScenePermissionSwitchHelper.setPermCacheEnable(true, permissionId, scene);
                    Logger2.info("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s permission;%s enable switch", SafeCollections.hashCode(permissionRequestBuilder), permission);
                    ScenePermissionRequester.notifyCallback(permissionRequestBuilder, true);
                })
                .setCancelListener((view) -> {
                    Logger2.info("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s permission;%s cancel enable switch", SafeCollections.hashCode(permissionRequestBuilder), permission);
                    ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
                })
                .show();
    }

    /**
     * Shows the settings guidance dialog for the first permission only, using the builder's texts.
     * The dialog cannot be cancelled by back or by an outside touch, so the only ways out are its
     * buttons. Confirm dismisses the request activity and opens system settings, while the
     * negative and neutral buttons share onCancel and report false.
     */
    public static void showSettingDialog(Activity activity, PermissionRequestBuilder permissionRequestBuilder) {
        String[] permissions = permissionRequestBuilder.getPermissions();
        // With no permission to guide to, the request activity is closed if it is the host, and
        // the request fails.
        if (permissions.length == 0) {
            if (activity instanceof ScenePermissionRequestActivity) {
                PermissionActivityCompat.dismiss(activity);
            }
            Logger2.info("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s permissions is empty", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);
            return;
        }
        String permission = permissions[0];
        Logger2.info("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s permission:%s", SafeCollections.hashCode(permissionRequestBuilder), permission);
        // Only closes the host when it is the transparent request activity, so an ordinary page
        // passed in by the below-23 path stays open.
        View.OnClickListener onCancel = (v) -> {
            if (activity instanceof ScenePermissionRequestActivity) {
                PermissionActivityCompat.dismiss(activity);
            }

            Logger2.info("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s cancel", SafeCollections.hashCode(permissionRequestBuilder));
            ScenePermissionRequester.notifyCallback(permissionRequestBuilder, false);

            // Contacts gets an extra impression event on both cancel and confirm.
            if (SafeCollections.equals("android.permission.READ_CONTACTS", permission)) {
                PermissionTracker.trackImpression(NewBaseApplication.getContext(), false, true);
            }
        };

        // getSettingContent receives the permission so the message can differ per permission.
        CharSequence title = permissionRequestBuilder.getSettingContent(permission);

        AlertDialogHelper.newBuilder(activity)
                .setMessage(title)
                .setAbStyle(true)
                .setFooterText(permissionRequestBuilder.getSettingCancel())
                .setSubtitle(permissionRequestBuilder.getSettingConfirm())
                .setPositiveListener((v) -> {
                    if (activity instanceof ScenePermissionRequestActivity) {
                        PermissionActivityCompat.dismiss(activity);
                    }
                    Logger2.info("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s confirm", SafeCollections.hashCode(permissionRequestBuilder));
                    if (SafeCollections.equals("android.permission.READ_CONTACTS", permission)) {
                        PermissionTracker.trackImpression(NewBaseApplication.getContext(), false, true);
                    }
                    goToSystemSettings(permissionRequestBuilder, permission);
                })
                .setNegativeListener(onCancel)
                .setNeutralListener(onCancel)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * Registers the foreground listener before leaving the app, so returning from settings
     * re-checks the grant. Notifications open the notification settings page, and every other
     * permission is routed through PermissionSettingsHelper.
     */
    private static void goToSystemSettings(PermissionRequestBuilder permissionRequestBuilder, String permission) {
        if (permission == null) {
            return;
        }
        listenForAppForeground(permissionRequestBuilder);
        if (SafeCollections.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            openNotificationSettings(NewBaseApplication.getContext());
        } else {
            PermissionSettingsHelper.getInstance().jumpToSettings(permission, -1);
        }
    }

    /**
     * From API 26 the standard Settings extras name the package, and older releases use the
     * app_package and app_uid extras. Any throwable falls back to the app details settings page.
     */
    private static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
            } else {
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }

            SensitiveApiGuard.startActivitySafe(context, intent);
        } catch (Throwable e) {
            PermissionSettingsHelper.getInstance().openAppDetailSettings(null, -1);
        }
    }

    /**
     * A one-shot listener for the app returning to the foreground. On the first matching message
     * it unregisters itself and clears settingReceiver. It then runs the switch check if the
     * permissions are now granted, and reports false if they are not.
     */
    private static class AppForegroundReceiver implements MessageReceiver {

        private PermissionRequestBuilder builder;

        public void setBuilder(PermissionRequestBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void onReceive(Message2 message) {
            // Messages with other names are ignored and keep the receiver registered.
            if (SafeCollections.equals("app_go_to_front_4750", message.name)) {
                Logger2.info("Pdd.ScenePermissionRequester", "checkSettingGoBack.app return foreground");
                // Unregistering first keeps later foreground events from re-running the check and
                // notifying the callback a second time.
                MessageCenter.getInstance().unregister(this);
                settingReceiver = null;
                if (builder == null) {
                    Logger2.info("Pdd.ScenePermissionRequester", "checkSettingGoBack.builder is null");
                    ScenePermissionRequester.notifyCallback(builder, false);
                }
                if (ScenePermissionChecker.isPermissionGranted(builder.getPermissions())) {
                    // directEnableSwitch is false, so a grant made in system settings still asks
                    // before turning on a disabled scene switch.
                    checkScenePermissionSwitch(builder, false);
                } else {
                    Logger2.info("Pdd.ScenePermissionRequester", "checkSettingGoBack.PermissionRequestBuilder@%s permissions not all granted", SafeCollections.hashCode(builder));
                    ScenePermissionRequester.notifyCallback(builder, false);
                }
            }
        }
    }

    /**
     * Registers under the same message name that onReceive checks for.
     */
    private static void listenForAppForeground(PermissionRequestBuilder builder) {
        settingReceiver = new AppForegroundReceiver();
        settingReceiver.setBuilder(builder);
        MessageCenter.getInstance().register(settingReceiver, "app_go_to_front_4750");
    }

    /**
     * Maps the permission to a change type. Contacts maps to CT, read or write external storage to
     * STG, and fine or coarse location to LOC, and any other permission reports nothing. A
     * notification is sent only when the state store returns a non-empty state. For example,
     * ACCESS_COARSE_LOCATION uses getLocState and PERM_CHANGE_LOC.
     */
    private static void reportPermissionChange(boolean hasAllPermissionGranted, String permission) {
        PermissionChange.ChangeType changeType = null;
        String currentState = null;
        if (SafeCollections.equals("android.permission.READ_CONTACTS", permission)) {
            currentState = PermissionStateStore.getCtState(true, hasAllPermissionGranted);
            changeType = PermissionChange.ChangeType.PERM_CHANGE_CT;
        } else if (SafeCollections.equals("android.permission.READ_EXTERNAL_STORAGE", permission) || SafeCollections.equals("android.permission.WRITE_EXTERNAL_STORAGE", permission)) {
            currentState = PermissionStateStore.getStgState(true, hasAllPermissionGranted);
            changeType = PermissionChange.ChangeType.PERM_CHANGE_STG;
        } else if (SafeCollections.equals("android.permission.ACCESS_FINE_LOCATION", permission) || SafeCollections.equals("android.permission.ACCESS_COARSE_LOCATION", permission)) {
            currentState = PermissionStateStore.getLocState(true, hasAllPermissionGranted);
            changeType = PermissionChange.ChangeType.PERM_CHANGE_LOC;
        }

        if (!TextUtils.isEmpty(currentState) && changeType != null) {
            PermissionNotifier.notifyPermissionChange(false, changeType);
        }
    }

    /**
     * The single exit to the caller. A null callback is skipped silently. Otherwise both forms are
     * called in order, first the bare boolean and then the boolean with the builder's request
     * info.
     */
    private static void notifyCallback(PermissionRequestBuilder permissionRequestBuilder, boolean result) {
        PermissionCallback callback = permissionRequestBuilder.getCallback();
        if (callback != null) {
            callback.onResult(result);
            callback.onResultWithInfo(result, permissionRequestBuilder.getRequestInfo());
        }
    }
}
