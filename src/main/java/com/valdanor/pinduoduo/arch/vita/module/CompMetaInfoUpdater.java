/*
 * Runs a one-time sync of metadata for every local component from the server. checkUpdate requires
 * the config switch to be exactly "true", the app to be in the foreground, and a stored marker
 * below 1; it then schedules update on the BS pool after delayMillis. update requests the latest
 * info for all local component names, writes the returned components back into the local store,
 * and resets state for those that have a file-separate patch. The marker is set to 1 after a
 * successful fetch or when there are no local components, which stops later checks. A failed fetch
 * leaves it unchanged, so the next checkUpdate tries again.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 从后台同步所有本地组件的信息，保存到本地。
 */
public class CompMetaInfoUpdater {
    private static final String TAG = "Vita.CompMetaInfoUpdater";

    /**
     * Marker stored in the repository's mmkv: 0 or missing means the sync is pending, 1 means it
     * is done.
     */
    private static final String VERSION_KEY = "vita_current_comp_meta_info_version";

    private final LocalComponentRepo compStore;
    private final VirtualVersionStore versionProvider;
    private final LocalCompRepository vitaCompManager;
    private final IForeground foreground;
    private final IConfigCenter configCenter;
    private final VitaClient vitaClient;
    /**
     * Delay before update runs; the short constructor uses 5000 ms.
     */
    private final long delayMillis;

    public CompMetaInfoUpdater(LocalComponentRepo compStore,
                               VirtualVersionStore versionProvider,
                               LocalCompRepository vitaCompManager,
                               IForeground foreground,
                               IConfigCenter configCenter,
                               VitaClient vitaClient) {
        this(compStore, versionProvider, vitaCompManager, foreground, configCenter, vitaClient, 5000);
    }

    public CompMetaInfoUpdater(LocalComponentRepo compStore,
                               VirtualVersionStore versionProvider,
                               LocalCompRepository vitaCompManager,
                               IForeground foreground,
                               IConfigCenter configCenter,
                               VitaClient vitaClient,
                               long delayMillis) {
        this.compStore = compStore;
        this.versionProvider = versionProvider;
        this.vitaCompManager = vitaCompManager;
        this.foreground = foreground;
        this.configCenter = configCenter;
        this.vitaClient = vitaClient;
        this.delayMillis = delayMillis;
    }

    public void checkUpdate() {
        // Any config value other than "true", including the default "false", turns the sync off.
        if (!TextUtils.equals("true", configCenter.getExpValue("vita_switch_check_comp_meta_info_update", "false"))) {
            return;
        }
        // In the background nothing is scheduled; only a later checkUpdate call can start the
        // sync.
        if (foreground.isBackground()) {
            return;
        }
        Logger2.info(TAG, "checkUpdate, start");
        int currentVersion = vitaCompManager.getMmkv().getInt(VERSION_KEY, 0);
        int targetVersion = 1;
        // For example, a fresh install reads 0, and 0 < 1 schedules the update; after a successful
        // sync 1 is stored, and 1 < 1 stops further runs.
        if (currentVersion < targetVersion) {
            Logger2.info(TAG, "checkUpdate, ready to update, currentVersion: %s, targetVersion: %s", currentVersion, targetVersion);
            ThreadPool.getInstance().delayTask(ThreadBiz.BS, "CompMetaInfoUpdater#checkUpdate", () -> {
                update();
            }, delayMillis);
        }
    }

    private void update() {
        Logger2.info(TAG, "update, start");
        Collection<LocalComponentInfo> localCompList = compStore.getAllLocalComps();
        // With nothing local to sync, the marker is written at once and no request is sent.
        if (localCompList.isEmpty()) {
            Logger2.warn(TAG, "update, local component is empty!");
            vitaCompManager.getMmkv().putInt(VERSION_KEY, 1).commit();
            return;
        }

        FetchReq fetchReq = new FetchReq();
        for (LocalComponentInfo info : localCompList) {
            // Each request entry carries only the component's unique name.
            fetchReq.getComponents().add(UpdateComp.fromOnlyName(info.uniqueName));
        }
        // The request's virtual versions are narrowed to the component keys just added.
        fetchReq.setVirtualVersions(versionProvider.filterVirtualVersions(fetchReq.getComponentKeys()));

        Logger2.info(TAG, "update, start fetch, fetchReq: %s", fetchReq);
        vitaClient.fetch(fetchReq, (code, fetchResp) -> {
            // Success means code 0 and a non-null response; any other result goes to the warning
            // branch.
            if (code == 0 && fetchResp != null) {
                Logger2.info(TAG, "update, fetch success, fetchResp: %s", fetchResp);
                List<LocalComponentInfo> toUpdateComps = new ArrayList<>();
                Iterator<RemoteComponentInfo> componentIterator = SafeCollections.iterator(fetchResp.getLatestComponents());
                while (componentIterator.hasNext()) {
                    RemoteComponentInfo component = componentIterator.next();
                    // Null entries and entries without a unique name are skipped instead of being
                    // stored.
                    if (component == null || TextUtils.isEmpty(component.uniqueName)) {
                        continue;
                    }
                    toUpdateComps.add(RemoteComponentInfo.toLocalComponentInfo(component));
                }

                if (!toUpdateComps.isEmpty()) {
                    Logger2.info(TAG, "update, update local comps, toUpdateComps: %s", JSONFormatUtils.toJson(toUpdateComps));
                    // All converted components are written back in one call before any patch
                    // handling.
                    compStore.addAllLocalComps(toUpdateComps);

                    if (AbTestManager.getBoolean("enable_update_file_separate_info", true)) {
                        Iterator<LocalComponentInfo> updateIterator = SafeCollections.iterator(toUpdateComps);
                        while (updateIterator.hasNext()) {
                            LocalComponentInfo toUpdateComp = updateIterator.next();
                            // Only components with a file-separate patch get updateComponentState
                            // with both flags false; the others are left as stored.
                            if (!VitaContext.getFileSeparatePatchManager().hasPatch(toUpdateComp.uniqueName)) {
                                continue;
                            }
                            VitaContext.getModuleProvider().getLocalComponentRepo().updateComponentState(toUpdateComp.uniqueName, false, false);
                        }
                    }
                }
                // Written even when the server returned no components, so an empty success still
                // counts as done.
                vitaCompManager.getMmkv().putInt(VERSION_KEY, 1).commit();
            } else {
                // The marker is not written here, so the next checkUpdate schedules the sync
                // again.
                Logger2.warn(TAG, "update, vita client fetch result code: %s", code);
            }
        });
    }
}
