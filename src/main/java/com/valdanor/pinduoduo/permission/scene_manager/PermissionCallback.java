package com.valdanor.pinduoduo.permission.scene_manager;

/**
 * onResultWithInfo does nothing by default; override it to receive the request info.
 */
public interface PermissionCallback {

    /**
     * @param success 申请结果，true授权成功，false授权失败
     */
    void onResult(boolean success);

    /**
     * 扩展 onResult 方法
     *
     * @param success 申请结果，true授权成功，false授权失败
     * @param info    请求信息记录了请求结果和该权限弹窗的展示状态
     */
    default void onResultWithInfo(boolean success, PermissionRequestInfo info) {

    }

}
