/*
 * Contract for staging components before they go live. Entries are added, looked up, removed and
 * checked for a newer version, then promoted one at a time through upgradeComp or in bulk by
 * processUpgradingComps. migrateLocalComps moves old-layout components through the same path.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.CheckResult;

import java.util.List;

public interface UpgradingPool {
    /**
     * 升级前组件缓存
     */
    void addUpgradingComp(String compId, LocalComponentInfo compInfo);

    /**
     * 移除升级前组件缓存
     */
    void removeUpgradingComp(String compId);

    /**
     * 判断是否可以升级
     */
    boolean isUpgradeAvailable(String pattern, String newMaxVersion);

    /**
     * 根据compId获取待升级组件
     */
    LocalComponentInfo getUpgradingComp(String compId);

    /**
     * 组件加入本地生效组件列表
     */
    CheckResult upgradeComp(LocalComponentInfo compInfo);

    /**
     * 迁移洗房组件
     */
    void migrateLocalComps();

    /**
     * 获取所有待升级列表
     */
    List<LocalComponentInfo> getAllUpgradingComp();

    /**
     * 处理待升级列表
     */
    void processUpgradingComps();
}
