/*
 * Decides whether a set of runtime permissions may be used in a given business scene.
 * checkPermission runs a fixed chain of checks: system grant status, then whether
 * ScenePermissionConfig manages the permissions, then whether the scene belongs to each
 * permission's group, then the per-group AB switch, and last the user's sub-scene switches read
 * through ScenePermissionSwitchHelper. Each step can end the chain with a CheckResult code, so
 * later checks see only permissions that are granted, fully managed and tied to the scene.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.permission.checker.PermissionCheckHelper;
import com.valdanor.pinduoduo.permission.compat.PermissionAbUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.Arrays;
import java.util.Iterator;

public class ScenePermissionChecker {

    private static final String TAG = "Pdd.ScenePermissionChecker";

    /**
     * Result codes returned by checkPermission. RESULT_GRANTED is computed as -1 * -1, which gives
     * 1.
     */
    public static class CheckResult {

        // 入参错误
        public static int RESULT_EMPTY_INPUT = -999;
        // 业务场景未准备 or 业务场景与申请无关
        public static int RESULT_SCENE_MISMATCH = -998;
        // 验证失败，无定义
        public static int RESULT_DENIED = -1;
        // 验证成功
        public static int RESULT_GRANTED = CheckResult.RESULT_DENIED*-1;
    }

    /**
     * @param storagePermissions 权限申请相关参数
     * @return 权限申请结果 {@link CheckResult#RESULT_DENIED}，{@link CheckResult#RESULT_GRANTED}
     */
    public static int checkPermission(StoragePermissions storagePermissions) {
        Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s subScene:%s ,permissions:%s", SafeCollections.safeHashCode(storagePermissions), storagePermissions.getScene(), Arrays.toString(storagePermissions.getPermissions()));

        // An empty array with a context passes every later step. It is not a location pair,
        // nothing is denied, an empty set counts as all managed, and each loop over zero
        // permissions returns true. The result then depends only on whether a scene is set.
        if (storagePermissions.getPermissions().length == 0 && !storagePermissions.hasContext()) {
            // 未放行默认权限、申请权限为空
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s context or permissions is empty", SafeCollections.safeHashCode(storagePermissions));
            return CheckResult.RESULT_EMPTY_INPUT;
        } else if (!isPermissionGranted(storagePermissions.getPermissions())) {
            // 未放行默认权限、当前申请权限未授权
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s no permission", SafeCollections.safeHashCode(storagePermissions));
            return CheckResult.RESULT_DENIED;
        }


        // The managed status carries its own code. Permissions that are all unmanaged come back
        // with RESULT_GRANTED. A mix of managed and unmanaged, or any blank entry, comes back with
        // RESULT_EMPTY_INPUT. Only a fully managed set continues.
        Pair<Boolean, Integer> result = getManagedStatus(storagePermissions.getPermissions());
        if (!NullUnboxGuard.booleanValue(result.first)) {
            // 未放行默认权限、当前申请权限未全部受管
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s not all permission managed", SafeCollections.safeHashCode(storagePermissions));
            return NullUnboxGuard.intValue(result.second);
        }


        String scene = storagePermissions.getScene();

        if (scene == null) {
            // 未放行默认权限、当前申请权限受管、业务接口业务场景未准备
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s scene is null", SafeCollections.safeHashCode(storagePermissions));
            return CheckResult.RESULT_SCENE_MISMATCH;
        }


        if (!isPermissionMatchedScene(storagePermissions.getPermissions(), scene)) {
            // 未放行默认权限、当前申请权限受管、本业务接口业务场景准备就绪、与当前申请权限无关
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s permission:%s not matched scene:%s", SafeCollections.safeHashCode(storagePermissions), Arrays.asList(storagePermissions.getPermissions()), scene);
            return CheckResult.RESULT_SCENE_MISMATCH;
        }


        // 未放行默认权限、当前申请权限受管、本业务接口业务场景准备就绪、与当前申请权限有关
        // 验证是不是命中了子业务ab设定
        if (!isAllAbHit(storagePermissions.getPermissions())) {
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s not hit all permission:%s ab", SafeCollections.safeHashCode(storagePermissions), Arrays.asList(storagePermissions.getPermissions()));
            // When any group's AB switch is off, the sub-scene switches are not consulted. The
            // request is granted once the system grant and scene match have passed.
            return CheckResult.RESULT_GRANTED;
        }

        // Grants only if, for every permission that has a group, at least one relevant sub-scene
        // switch is on.
        boolean checkAll = isGrantedInScene(storagePermissions.getPermissions(), scene);

        if (checkAll) {
            Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s permission:%s switch all granted", SafeCollections.safeHashCode(storagePermissions), Arrays.asList(storagePermissions.getPermissions()));
            return CheckResult.RESULT_GRANTED;
        }
        Logger2.info(TAG, "hasPermission.PermissionCheckBuilder@%s permission:%s switch not all granted", SafeCollections.safeHashCode(storagePermissions), Arrays.asList(storagePermissions.getPermissions()));
        return CheckResult.RESULT_DENIED;
    }

    /**
     * For each permission, gathers the sub-scenes of its group whose business-scene list contains
     * the scene, then reads their switches; the flag turns true once any one is on. A permission
     * with no group is skipped. A group with no matching sub-scene leaves the flag false and
     * denies. Example: group camera with sub-scenes scan (on) and live (off), both listing the
     * scene, passes.
     */
    static boolean isGrantedInScene(String[] permissions, String scene) {
        for (String perm : permissions) {
            // 权限所在组中与当前场景相关的子场景开关，至少需要开启一个
            String permissionIndex = ScenePermissionConfig.getInstance().findGroupOfPermission(perm);
            // 此处 permissionIndex 判空
            if (permissionIndex == null) {
                continue;
            }

            boolean checkSceneSwitchesAll0n = false;
            Iterator<String> sceneIterator = SafeCollections.iterator(ScenePermissionConfig.getInstance().findAllScenesForPermission(permissionIndex, scene));
            while (sceneIterator.hasNext()) {
                String sceneId = sceneIterator.next();

                if (sceneId != null) {
                    // The switch is keyed by group id and sub-scene. When nothing is stored, it
                    // falls back to the group's configured default.
                    boolean checkSceneSwitch = ScenePermissionSwitchHelper.isPermCacheEnable(permissionIndex, sceneId);


                    if (checkSceneSwitch) {
                        checkSceneSwitchesAll0n = true;
                    }


                }
            }


            // 没有任何子场景开关开启时，给出拒绝
            if (!checkSceneSwitchesAll0n) {
                return checkSceneSwitchesAll0n;
            }
        }
        return true;
    }


    /**
     * True only if every permission belongs to a group whose AB switch is on. A permission with no
     * group counts as off, and an empty array gives true.
     */
    private static boolean isAllAbHit(String[] permission) {
        for (String perm :
                permission) {
            if (!ScenePermissionConfig.getInstance().isPermissionSwitchOn(perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every permission needs a group, and the scene must be among that group's allowed business
     * scenes. isSceneAllowed looks up the list under its second argument (here the group) and
     * searches it for its first argument (the scene).
     */
    static boolean isPermissionMatchedScene(String[] permissions, String scene) {
        for (String perm : permissions) {
            // 获得权限所在组
            String group = ScenePermissionConfig.getInstance().findGroupOfPermission(perm);



            if (group == null) {
                return false;
            }
            // 校验业务接口归属与组内业务场景相匹配
            if (!ScenePermissionConfig.getInstance().isSceneAllowed(scene, group)) {
                return false;
            }
        }
        return true;
    }

    /**
     * allManaged drops to false at the first unmanaged permission, and anyManaged drops to false
     * at the first managed one, so anyManaged stays true only when none are managed. Example:
     * CAMERA managed and RECORD_AUDIO unmanaged sets both false and returns (false,
     * RESULT_EMPTY_INPUT). Neither managed gives (false, RESULT_GRANTED). An empty array gives
     * (true, RESULT_GRANTED).
     */
    private static Pair<Boolean, Integer> getManagedStatus(String[] permissions) {
        boolean allManaged = true;
        boolean anyManaged = true;
        for (String perm : permissions) {
            if (perm != null && !TextUtils.isEmpty(perm)) {
                if (!ScenePermissionConfig.getInstance().isManagedPermission(perm) && allManaged) {
                    allManaged = false;
                }
                if (ScenePermissionConfig.getInstance().isManagedPermission(perm) && anyManaged) {
                    anyManaged = false;
                }
            } else {
                // A null or empty entry ends the scan at once with the empty-input code, whatever
                // was seen before it.
                return new Pair<>(false, CheckResult.RESULT_EMPTY_INPUT);
            }
        }

        if (allManaged) {
            return new Pair<>(true, CheckResult.RESULT_GRANTED);
        } else if (anyManaged) {
            return new Pair<>(false, CheckResult.RESULT_GRANTED);
        } else {
            return new Pair<>(false, CheckResult.RESULT_EMPTY_INPUT);
        }
    }

    /**
     * 判断权限是否已允许。
     * 同时申请粗略定位和精确定位时，任一已允许即可。
     *
     * @param permissions 权限名称列表
     * @return 全部已允许 true；否则 false
     */
    static boolean isPermissionGranted(String[] permissions) {
        // When the coarse and fine location pair passes isCoarseAndFineLocation, one granted
        // permission is enough. Any other request needs every entry granted.
        if (isCoarseAndFineLocation(permissions)) {
            return hasAnyGrantedPermission(permissions);
        } else {
            // Below Android M, only camera, audio and notifications are checked through
            // PermissionCheckHelper. Any other permission leaves perm at -1, matches no case and
            // counts as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                for (String permission : permissions) {
                    int perm = -1;
                    // This switch narrows by hash value, then confirms with an exact string
                    // comparison before setting the index that the next switch acts on.
                    switch (SafeCollections.safeHashCode(permission)) {
                        case 463403621:
                            if (SafeCollections.safeEquals(permission, "android.permission.CAMERA")) {
                                perm = 0;
                            }
                            break;
                        case 1831139720:
                            if (SafeCollections.safeEquals(permission, "android.permission.RECORD_AUDIO")) {
                                perm = 1;
                            }
                            break;
                        case -1925850455:
                            if (SafeCollections.safeEquals(permission, "android.permission.POST_NOTIFICATIONS")) {
                                perm = 2;
                            }
                            break;
                    }
                    switch (perm) {
                        case 0:
                            if (!PermissionCheckHelper.hasCameraPermission()) {
                                return false;
                            }
                            break;
                        case 1:
                            if (!PermissionCheckHelper.hasAudioPermission()) {
                                return false;
                            }
                            break;
                        case 2:
                            if (!PermissionCheckHelper.isNotificationEnabled(NewBaseApplication.getContext())) {
                                return false;
                            }
                            break;
                    }
                }
            } else {
                for (String permission : permissions) {
                    // Empty names count as granted. Special permissions are decided by
                    // isSpecialPermissionGranted before the system check is made.
                    if (isSpecialPermissionGranted(permission) || TextUtils.isEmpty(permission)
                            || SafeSystemCalls.checkSelfPermission(NewBaseApplication.getContext(), permission)
                                    == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Needs compile SDK and device SDK of at least 31 (Android S), the new location checker AB
     * flag, and exactly two entries that are the coarse and the fine location permissions. Two
     * coarse entries give false.
     */
    static boolean isCoarseAndFineLocation(String[] permissions) {
        if (AppBuildConfig.compileSdk >= 31
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && PermissionAbUtil.isNewLocationCheckerEnabled()
                && permissions.length == 2) {
            boolean hasCoarse = false;
            boolean hasFine = false;
            for (String permission : permissions) {
                if (TextUtils.equals(permission, "android.permission.ACCESS_COARSE_LOCATION")) {
                    hasCoarse = true;
                }
                if (TextUtils.equals(permission, "android.permission.ACCESS_FINE_LOCATION")) {
                    hasFine = true;
                }
            }
            return hasCoarse && hasFine;
        }
        return false;
    }

    /**
     * True as soon as one non-empty entry is granted by the system. An empty array gives false.
     */
    static boolean hasAnyGrantedPermission(String[] permissions) {
        for (String permission : permissions) {
            if (!TextUtils.isEmpty(permission)
                    && SafeSystemCalls.checkSelfPermission(NewBaseApplication.getContext(), permission)
                            == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notifications count as granted when PermissionCheckHelper reports them enabled. Activity
     * recognition counts as granted below Android Q. The THIRD_PART permission name is always
     * granted. Anything else returns false here, so the system check decides.
     */
    static boolean isSpecialPermissionGranted(String permission) {
        if (SafeCollections.safeEquals("android.permission.POST_NOTIFICATIONS", permission)
                && PermissionCheckHelper.isNotificationEnabled(NewBaseApplication.getContext())) {
            return true;
        } else if (SafeCollections.safeEquals("android.permission.ACTIVITY_RECOGNITION", permission)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return SafeCollections.safeEquals("com.valdanor.pinduoduo.permission.THIRD_PART", permission);
    }
}
