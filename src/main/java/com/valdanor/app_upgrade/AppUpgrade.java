package com.valdanor.app_upgrade;

import android.app.Activity;

import java.util.Map;

/**
 * AppUpgrade sdk 对外提供的接口
 */
public interface AppUpgrade {
    /**
     * 设置升级的监听器
     *
     * @param listener UpgradeListener
     */
    void setListener(UpgradeListener listener);

    /**
     * 应用安装完成
     */
    void onInstallComplete(boolean success);

    /**
     * 清空记录的Activity
     */
    void clear();

    /**
     * 检查升级
     *
     * @param isActiveCheck 是否主动拉去升级，true-是，false-否
     */
    void checkUpgrade(boolean isActiveCheck);

    /**
     * 当前activity执行onResume时展示弹窗
     *
     * @param activity Activity
     * @return 是否有待弹出的弹窗
     */
    boolean showPendingUpgrade(Activity activity, Map<String, String> eventReportAttributes);

    /**
     * 手动检查升级
     *
     * @param host                      AppUpgradeHost
     * @param eventReportMapAttributes 页面事件上报统计信息
     */
    void checkUpgradeManual(AppUpgradeHost host, Map<String, String> eventReportMapAttributes);

    /**
     * 设置弹窗样式，具体设置参照DialogStyle中可设置属性
     *
     * @param dialogStyle DialogStyle
     */
    void setDialogStyle(DialogStyle dialogStyle);

    /**
     * 自定义安装过程
     *
     * @param installHandler InstallHandler
     */
    void setInstallHandler(InstallHandler installHandler);
}
