/*
 * Records the result of one permission request; the two Boolean fields start null, and only an
 * explicit FALSE in both, after a request, counts as permanently denied.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

/**
 * 权限申请信息，记录了授权申请的信息
 */
public class PermissionRequestInfo {

    boolean hasRequested = false;

    protected Boolean rationaleShown;

    protected Boolean neverAskAgain;

    /**
     * 判断当前权限是否被系统禁止弹窗
     *
     * @return 权限状态：true 被系统禁止，false 未被系统禁止
     */
    public boolean isPermanentlyDenied() {
        return hasRequested && Boolean.FALSE.equals(rationaleShown) && Boolean.FALSE.equals(neverAskAgain);
    }
}
