/*
 * Defines the store of components installed on this device: callers add, install, look up (by
 * name, or by name and version), list and remove component records, and register listeners for
 * changes. Each listener callback carries a flag telling whether it runs on the main thread. The
 * one default with a body, updateCompVersion, uses only getLocalComp and addLocalComp, so it works
 * with any implementation of those two.
 */
package com.valdanor.pinduoduo.arch.vita.fs.localcomp;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.util.Collection;

/**
 * 本地组件仓库接口，负责管理本机所有已安装的组件
 */
public interface LocalComponentRepo {

    boolean addLocalComp(LocalComponentInfo localComponentInfo);

    boolean addAllLocalComps(Collection<LocalComponentInfo> localComponents);

    /**
     * 向仓库中增加一个组件信息
     */
    boolean installComponent(String appId, String version, String componentPath);

    /**
     * Has an empty default body, so on an implementation that does not override it the call
     * changes nothing.
     */
    default void updateComponentState(String appId,boolean isActive,Boolean isUsing) {

    }

    LocalComponentInfo removeLocalCompByName(String compName);

    boolean removeLocalComp(LocalComponentInfo localComponentInfo);

    LocalComponentInfo getLocalComp(String compName);

    LocalComponentInfo getLocalCompByVersion(String compName, String version);

    /**
     * Writes another version into the stored record of an installed component (for example back
     * to the version a patch was built against). False when the component is not installed.
     */
    default boolean updateCompVersion(String compName, String version) {
        LocalComponentInfo current = getLocalComp(compName);
        if (current == null) {
            return false;
        }
        // A copy is changed instead of the stored record, and the result is written back through
        // addLocalComp, so the return value is whatever addLocalComp reports for the replacing
        // entry.
        LocalComponentInfo updated = LocalComponentInfo.copyLocalComponentInfo(current);
        updated.version = version;
        return addLocalComp(updated);
    }


    Collection<LocalComponentInfo> getAllLocalComps();

    void addListener(ComponentListener listener);

    void removeListener(ComponentListener listener);

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs.
     */
    interface ComponentListener {

        default void onComponentAdded(LocalComponentInfo localComponentInfo,boolean isCallingOnMainThread) {

        }

        default void onComponentUpdated(LocalComponentInfo oldComponentInfo,
                                        LocalComponentInfo newComponentInfo,boolean onMainThread) {

        }

        default void onComponentReplaced(LocalComponentInfo oldComponentInfo,
                                         LocalComponentInfo newComponentInfo, boolean isCallingOnMainThread) {

        }

        default void onComponentRemoved(LocalComponentInfo localComponentInfo,boolean onMainThread) {

        }

        default void onComponentChanged(LocalComponentInfo localComponentInfo,
                                        LocalComponentInfo newComponentInfo, boolean isCallingOnMainThread) {

        }

        default void onComponentStateChanged(LocalComponentInfo info,boolean isCallingOnMainThread) {

        }
    }
}
