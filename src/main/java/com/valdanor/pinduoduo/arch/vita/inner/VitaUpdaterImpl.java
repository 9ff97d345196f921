/*
 * Decides whether components should update and drives the query-and-download cycle for them. When
 * told the system is ready (onReady), it moves off the main thread and gates on foreground and
 * network state through checkUpdateConditions. It then sends a QueryReq built from the local
 * component list, virtual versions and index components. The response is filtered by
 * deleteCustomComps and turned into download entries by checkRemoteComps, which notifies the
 * manager and starts VitaDownload; server-requested uninstalls and index updates follow.
 * checkUpdateConditions and buildDownloadInfosFromFetch are protected so a fetch path can reuse
 * the same gating and download steps with per-component FetchCompInfo settings.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.NetworkUtils;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponent;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.module.VitaReadyCallback;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.SoDiffUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class VitaUpdaterImpl implements VitaReadyCallback {
    private static final String TAG = "Vita.VitaUpdaterImpl";
    protected final LocalCompRepository componentStore;
    protected final VirtualVersionStore virtualVersionStore;
    protected final IForeground foreground;
    protected final IndexComponentManager indexManager;
    protected final LowPower lowPower;
    protected final IConfigCenter configCenter;
    /**
     * Static, so it is shared by every instance: however many updaters are built, only the first
     * one that passes the checks in registerForegroundUpdateCheck adds the foreground listener.
     */
    private static final AtomicBoolean listenerRegistered = new AtomicBoolean(false);

    public VitaUpdaterImpl(LocalCompRepository store, VirtualVersionStore virtualVersionStore, IForeground foreground, IndexComponentManager indexManager, LowPower lowPower, IConfigCenter configCenter) {
        this.componentStore = store;
        this.virtualVersionStore = virtualVersionStore;
        this.foreground = foreground;
        this.indexManager = indexManager;
        this.lowPower = lowPower;
        this.configCenter = configCenter;
        // Every construction attempts registration; the static flag keeps repeated constructions
        // from adding duplicate listeners.
        registerForegroundUpdateCheck();
    }

    /**
     * Registers one foreground listener that schedules VitaManager.checkUpdateAtDelay on the BS
     * thread pool each time the app becomes foreground. Nothing is registered when the refactor
     * flag is off or outside the main process. The unlocked read is a fast path, and the second
     * read under the lock stops two threads that both saw false from each registering.
     */
    private void registerForegroundUpdateCheck() {
        boolean ab = AbTestManager.getBoolean("vita_enable_refactor_auto_update_7200", false);
        if (!ab) {
            return;
        }
        if (!ProcessUtils2.isMainProcess()) return;
        if (listenerRegistered.get()) {
            return;
        }
        synchronized (listenerRegistered) {
            if (listenerRegistered.get()) {
                return;
            }
            foreground.addListener(state -> {
                if (state) {
                    // The Throwable is passed only so the log carries the stack trace of this
                    // listener invocation.
                    Logger2.info(TAG, "checkUpdateAtDelay when go to foreground", new Throwable());
                    ThreadPool.getInstance().computeTask(
                        ThreadBiz.BS,
                        "VitaUpdater#checkUpdateAtDelay", () -> VitaManager.get().checkUpdateAtDelay());
                }
            });
            // Set only after addListener returns and still inside the lock, so a thread waiting on
            // the lock then sees true and returns.
            listenerRegistered.set(true);
        }
    }

    /**
     * Drops entries that must not be updated from a query's latest-component list, using
     * iterator.remove rather than returning a new list. With the auto-update switch off, or a null
     * or empty list, nothing is dropped, and that includes skipping the forbid-mode rule below.
     */
    private void deleteCustomComps(List<RemoteComponentInfo> dataList) {
        boolean autoUpdateSwitch = ABUtils.compAutoUpdateSwitch();
        if (!autoUpdateSwitch) {
            Logger2.info(TAG, "deleteCustomComp: ab_vita_comp_auto_update_swtich is false");
            return;
        }
        if (dataList == null || dataList.isEmpty()) {
            Logger2.info(TAG, "deleteCustomComp: data is null or empty");
            return;
        }

        Map<String, String> customCompMap = null;

        // The config is a JSON object mapping a component uniqueName to a flow-control switch id.
        // When it is absent or empty, customCompMap stays null and only the simulator and forbid
        // rules apply.
        String customCompConfig = configCenter.getConfiguration("component.auto_update_comp_ab", "");
        if (!TextUtils.isEmpty(customCompConfig)) {
            customCompMap = GsonUtil2.fromJson(customCompConfig, new TypeToken<Map<String, String>>() {
            }.getType());
        }

        for (Iterator<RemoteComponentInfo> iterator = SafeCollections.iterator(dataList); iterator.hasNext(); ) {
            RemoteComponentInfo remoteComponentInfo = iterator.next();
            if (remoteComponentInfo == null) {
                continue;
            }

            // On a simulator build, components of type dex.pinduoduo are removed before any other
            // rule is tried.
            if (AppBuildConfig.isSimulator && SafeCollections.safeEquals("dex.pinduoduo", (Object) remoteComponentInfo.type)) {
                Logger2.info(TAG, "gp mode, delete dex comp, compId is %s", remoteComponentInfo.uniqueName);
                iterator.remove();
                continue;
            }

            if (AbTestUtils.isForbidModeEnabled() && VitaContext.getModuleProvider().getForbidChecker().isForbidden(remoteComponentInfo.uniqueName)) {
                Logger2.info(TAG, "hit forbid mode, will not update comp: %s", remoteComponentInfo.uniqueName);
                iterator.remove();
                continue;
            }

            if (customCompMap == null) {
                continue;
            }

            // hit server switch
            String switchId = SafeCollections.get(customCompMap, remoteComponentInfo.uniqueName);
            // Example: if the map holds compA -> sw1 and configCenter.isFlowControl(sw1, false) is
            // true, compA is removed; a component absent from the map, or whose switch is off, is
            // kept.
            if (TextUtils.isEmpty(switchId) || !configCenter.isFlowControl(switchId, false)) {
                continue;
            }

            Logger2.info(TAG, "deleteCustomComp: the comp will been removed from compList, compId is %s", remoteComponentInfo.uniqueName);
            iterator.remove();
        }
    }

    @Override
    public void onReady() {
        // When the predictive upgrade flag is on, this automatic query is skipped entirely.
        if (AbTestUtils.isPredictAutoUpgradeEnabled()) {
            Logger2.info(TAG, "auto upgrade canceled! use almighty predict upgrade.");
            return;
        }

        // Re-posts itself to the shared BS handler and returns, so the condition checks and the
        // query below run on a background thread; the re-posted call passes this check and
        // continues.
        if (VitaUtils.isMainThread()) {
            Logger2.info(TAG, "do query in subThread");
            HandlerBuilder.shareHandler(ThreadBiz.BS).post("VitaUpdaterImpl#execute", this::onReady);
            return;
        }

        // A null map makes background state block outright instead of filtering, and checkType 2
        // never qualifies for the low-power exception, so the query only proceeds in foreground
        // with a network connection.
        final Pair<Boolean, IFetcherListener.ResultInfo> pair = checkUpdateConditions(null, 2);
        // pair.first is true when the update is blocked.
        if (NullUnboxGuard.unboxBoolean(pair.first)) {
            Logger2.warn(TAG, "execute allow background download & not ready to update");
            return;
        }

        QueryReq queryReq = new QueryReq();

        // Flat-so diff filtering runs on the list before it is attached to the request; the same
        // request is later passed to checkRemoteComps to look up local versions.
        List<UpdateComp> list = componentStore.getUpdateCompList();
        SoDiffUtils.filterFlatSoDiff(list, virtualVersionStore);
        queryReq.setComponents(list);
        queryReq.setVirtualVersions(virtualVersionStore.getVirtualVersionMap());
        queryReq.setIndices(buildIndexComps());

        VitaContext.getVitaClient().query(queryReq, (code, queryResp) -> {
            Logger2.info(TAG, "query callback, code: %s, queryResp: %s", code, queryResp);
            // A non-zero code or a missing response ends the callback without touching local
            // components.
            if (code != 0 || queryResp == null) {
                Logger2.warn(TAG, "query result fail, or query resp is null");
                return;
            }

            Logger2.info(TAG, "HelpMsg: %s", queryResp.getHelpMsg());

            // Filtering must come before building download infos so removed components are never
            // downloaded. It also means the emptiness check below sees the filtered list: a
            // response whose only component is forbidden counts as empty and triggers
            // reloadLocalComps.
            deleteCustomComps(queryResp.getLatestComponents());

            buildDownloadInfosFromQuery(queryReq, queryResp);

            if (EmptyCheck.isEmpty(queryResp.getLatestComponents())) {
                Logger2.info(TAG, "CheckUpdate: receive component: null");
                componentStore.reloadLocalComps();
            }

            // Server-listed abandoned components are uninstalled only when the server-clean flag
            // allows it.
            if (!EmptyCheck.isEmpty(queryResp.getAbandonList()) && ABUtils.enableToCleanCompByServer()) {
                for (Iterator<String> iterator = SafeCollections.iterator(queryResp.getAbandonList()); iterator.hasNext(); ) {
                    String ukey = iterator.next();
                    Logger2.info(TAG, "clean component by server; key=%s", ukey);
                    // Each uninstall is submitted to the file-system executor, with the component
                    // key passed alongside the task.
                    FsOperationExecutor.get().submit(
                        () -> VitaManager.get().uninstallComp(ukey, "deleteCompByServer"),
                        ukey);
                }
            }

            // Offline index updates from the response go to AutoDownloadCompHelper only when the
            // auto-download clean flag is on; null entries are skipped.
            if (!EmptyCheck.isEmpty(queryResp.getIndices()) && ABUtils.isOpenAutoDownloadClean()) {
                for (Iterator<OfflineIndexComponentInfo> iterator = SafeCollections.iterator(queryResp.getIndices()); iterator.hasNext(); ) {
                    OfflineIndexComponentInfo indexComp = iterator.next();
                    if (indexComp == null) {
                        continue;
                    }

                    Logger2.info(TAG, "update offline index, key=%s version=%s",
                            indexComp.getUniqueName(), indexComp.getVersion());
                    AutoDownloadCompHelper.get().updateIndex(indexComp);
                }
            }
        });
    }

    /**
     * Foreground always allows an update. In background, only checkType 8 can pass, and then only
     * if lowPower exists and reports not low power. For example, checkType 2 in background returns
     * false.
     */
    private boolean isForegroundAllowed(int checkType) {
        if (foreground.isForeground()) {
            return true;
        }

        if (checkType == 8) {
            return lowPower != null && !lowPower.isLowPower();
        }
        return false;
    }

    /**
     * Returns a pair whose first value is true when the update must not proceed, with the reason
     * in the second; a false first value comes with an OTHER_EXCEPTION info and an empty message.
     * When fetchCompInfoMap is given, it is also trimmed in place: forbidden components are
     * removed first, then, in background, components that disallow background download. Each
     * trimmed group is notified as finished unsuccessfully.
     */
    protected Pair<Boolean, IFetcherListener.ResultInfo> checkUpdateConditions(Map<String, FetchCompInfo> fetchCompInfoMap, int checkType) {
        if (fetchCompInfoMap != null) {
            filterForbidModeComps(fetchCompInfoMap);
        }

        final boolean foregroundAllowed = isForegroundAllowed(checkType);
        if (!foregroundAllowed) {
            IFetcherListener.ResultInfo resultInfo = new IFetcherListener.ResultInfo(IFetcherListener.ResultType.APP_BACKGROUND, "AppBackground");
            // Without a map there is nothing to trim, so background state blocks the whole check.
            // With a map, the components that remain continue to the network check.
            if (fetchCompInfoMap == null) {
                Logger2.info(TAG, "App isn't on foreground currently, Won't check update!");
                return Pair.create(true, new IFetcherListener.ResultInfo(IFetcherListener.ResultType.APP_BACKGROUND, "AppBackground"));
            } else {
                // fetch background update check
                filterNotAllowBackgroundDownload(resultInfo, fetchCompInfoMap);
            }
        }

        // The network check runs last, so a background fetch with no network first notifies its
        // trimmed components with APP_BACKGROUND and is then blocked as NO_NETWORK.
        if (!NetworkUtils.isConnected(PddActivityThread.currentApplication().getApplicationContext())) {
            Logger2.info(TAG, "Won't checkUpdate due to not network connection");
            return Pair.create(true, new IFetcherListener.ResultInfo(IFetcherListener.ResultType.NO_NETWORK, "NoNetwork"));
        }
        return Pair.create(false, new IFetcherListener.ResultInfo(IFetcherListener.ResultType.OTHER_EXCEPTION, ""));
    }

    /**
     * Removes forbidden component ids from the map and reports them to the manager as finished
     * unsuccessfully with HIT_FORBID_MODE.
     */
    private void filterForbidModeComps(Map<String, FetchCompInfo> fetchCompInfoMap) {
        if (!AbTestUtils.isForbidModeEnabled()) {
            return;
        }

        Logger2.info(TAG, "filter forbid mode components");

        // Keys are iterated from a copy so that removing entries from the original map does not
        // disturb the loop.
        Map<String, FetchCompInfo> fetchCompInfoMapClone = new HashMap<>(fetchCompInfoMap);
        List<String> compIds = new ArrayList<>();
        for (String compId : fetchCompInfoMapClone.keySet()) {
            if (!VitaContext.getModuleProvider().getForbidChecker().isForbidden(compId)) {
                continue;
            }

            FetchCompInfo fetchCompInfo = SafeCollections.get(fetchCompInfoMap, compId);
            if (fetchCompInfo == null) {
                continue;
            }

            fetchCompInfoMap.remove(compId);
            Logger2.info(TAG, "filter forbid mode compId: %s", compId);

            compIds.add(compId);
        }

        int compIdsSize = SafeCollections.size(compIds);
        // The notification is sent even when no id was removed, in which case it carries an empty
        // array.
        IFetcherListener.ResultInfo resultInfo = new IFetcherListener.ResultInfo(IFetcherListener.ResultType.HIT_FORBID_MODE, "HitForbidMode");
        ((VitaManagerImpl) VitaContext.getVitaManager()).notifyCompFinishUpdate(false, resultInfo, compIds.toArray(new String[compIdsSize]));
    }

    /**
     * Removes components whose FetchCompInfo disallows background download and notifies them as
     * finished unsuccessfully with the caller's APP_BACKGROUND info. Like the forbid filter, it
     * iterates a copy of the keys and sends the notification even when nothing was removed.
     */
    private void filterNotAllowBackgroundDownload(IFetcherListener.ResultInfo resultInfo, Map<String, FetchCompInfo> fetchCompInfoMap) {
        Map<String, FetchCompInfo> fetchCompInfoMapClone = new HashMap<>(fetchCompInfoMap);

        List<String> compIds = new ArrayList<>();

        for (String compId : fetchCompInfoMapClone.keySet()) {
            FetchCompInfo fetchCompInfo = SafeCollections.get(fetchCompInfoMap, compId);
            if (fetchCompInfo == null) {
                continue;
            }

            if (!fetchCompInfo.isAllowBackgroundDownload()) {
                fetchCompInfoMap.remove(compId);
                Logger2.info(TAG, "filterNotAllowBackgroundDownload compId: %s", compId);

                compIds.add(compId);
            }

        }

        int compIdsSize = SafeCollections.size(compIds);
        ((VitaManagerImpl) VitaContext.getVitaManager()).notifyCompFinishUpdate(false, resultInfo, compIds.toArray(new String[compIdsSize]));
    }

    /**
     * Passes a non-empty latest list to checkRemoteComps with no fetch map, so every queued
     * component gets the default download settings. An empty list still signals start-update with
     * null and returns null.
     */
    private List<CompDownloadInfo> buildDownloadInfosFromQuery(QueryReq queryReq, QueryResp queryResp) {
        List<CompDownloadInfo> toDownloadInfos = null;
        if (!EmptyCheck.isEmpty(queryResp.getLatestComponents())) {
            // check remote component
            List<RemoteComponentInfo> remoteCompList = queryResp.getLatestComponents();
            toDownloadInfos = checkRemoteComps(queryReq.getComponents(), remoteCompList, null);
        } else {
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(null);
        }
        return toDownloadInfos;
    }

    /**
     * Fetch counterpart of buildDownloadInfosFromQuery, with the same branching; per-component
     * download settings come from fetchCompInfoMap.
     */
    protected List<CompDownloadInfo> buildDownloadInfosFromFetch(FetchReq fetchReq, FetchResp fetchResp, Map<String, FetchCompInfo> fetchCompInfoMap) {
        List<CompDownloadInfo> toDownloadInfos = null;
        if (!EmptyCheck.isEmpty(fetchResp.getLatestComponents())) {
            // check remote component
            List<RemoteComponentInfo> remoteCompList = fetchResp.getLatestComponents();
            toDownloadInfos = checkRemoteComps(fetchReq.getComponents(), remoteCompList, fetchCompInfoMap);
        } else {
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(null);
        }
        return toDownloadInfos;
    }

    /**
     * Compares each remote component with the local list and starts downloads for those that
     * qualify. Every path ends in exactly one invokeCompStartUpdate call: with the ids being
     * downloaded, or with null when nothing qualifies or remoteComps is null. Returns the started
     * list, or null.
     */
    private List<CompDownloadInfo> checkRemoteComps(List<UpdateComp> originComps, List<RemoteComponentInfo> remoteComps, Map<String, FetchCompInfo> fetchCompInfoMap) {
        Logger2.info(TAG, "checkRemoteCompInfo originComps: %s, remoteComps: %s, fetchCompInfoMap: %s", originComps, remoteComps, fetchCompInfoMap);

        if (remoteComps == null) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(null);
            return null;
        }
        List<CompDownloadInfo> downloadInfos = new ArrayList<>(SafeCollections.size(remoteComps));
        Set<String> willDownloadCompIds = new HashSet<>();
        Map<String, String> vVersions = virtualVersionStore.getVirtualVersionMap();
        for (Iterator<RemoteComponentInfo> remoteCompItr = SafeCollections.iterator(remoteComps); remoteCompItr.hasNext(); ) {
            RemoteComponentInfo remoteComp = remoteCompItr.next();

            // Blacklisted components are skipped before any version check.
            if (VitaContext.getVitaManager().getBlacklistComps().contains(remoteComp.uniqueName)) {
                Logger2.info(TAG, "[Blacklist component fetchCompInfo]: %s won't be updated", remoteComp.uniqueName);
                continue;
            }

            boolean flatSoCmp = false;
            // If the component has a local virtual version, a non-empty remote virtual version
            // that differs skips it. An equal or empty remote value marks it as a flat-so
            // component, which only affects the logging below.
            if (vVersions.containsKey(remoteComp.uniqueName)) {
                String lVVersion = SafeCollections.get(vVersions, remoteComp.uniqueName);
                String rVVersion = SoDiffUtils.parseVirtualVersion(remoteComp.privateProperties);
                if (!TextUtils.isEmpty(rVVersion) && !TextUtils.equals(lVVersion, rVVersion)) {
                    Logger2.info("Vita.SoDiff", "remote vVersion is not equals local skip update, " + remoteComp.uniqueName + " rVVersion:" + rVVersion);
                    continue;
                } else {
                    flatSoCmp = true;
                }
            }
            // A component missing from the request's list is treated as version 0.0.0.
            String version = FakeCompHelper.findCurrentVersion(originComps, remoteComp.uniqueName);
            if (TextUtils.isEmpty(version)) {
                version = "0.0.0";
            }

            // The component is queued only when VitaUtils.isSameVersion(version,
            // remoteComp.version) returns true; otherwise error code 35 is reported with both
            // versions and the component is skipped.
            if (VitaUtils.isSameVersion(version, remoteComp.version)) {
                Logger2.info(TAG, "[Find new component fetchCompInfo]: %s", remoteComp.toString());
                willDownloadCompIds.add(remoteComp.uniqueName);
                CompDownloadInfo downloadInfo = new CompDownloadInfo(remoteComp, version);

                // Query calls pass no map, so their downloads are deferred with priority 2. A
                // fetch uses the component's own settings, and a component missing from the map
                // gets the same defaults.
                if (fetchCompInfoMap == null) {
                    Logger2.info(TAG, "[Find new component]fetchCompInfoMap is null ");
                    downloadInfo.downloadImmediately = false;
                    downloadInfo.downloadPriority = 2;
                } else {
                    FetchCompInfo fetchCompInfo = SafeCollections.get(fetchCompInfoMap, remoteComp.uniqueName);
                    if (fetchCompInfo != null) {
                        downloadInfo.downloadImmediately = fetchCompInfo.isDownloadImmediately();
                        downloadInfo.downloadPriority = fetchCompInfo.getDownloadPriority();
                    } else {
                        downloadInfo.downloadImmediately = false;
                        downloadInfo.downloadPriority = 2;
                    }
                }


                if (flatSoCmp) {
                    UpdateComp updateComp = FakeCompHelper.findUpdateComp(originComps, remoteComp.uniqueName);
                    boolean originFlatSo = updateComp != null && updateComp.flatSoDiff;
                    Logger2.info("Vita.SoDiff", "component: %s,origin flatSo: %s, remote flatSo: %s, supportDiff: %s",
                            remoteComp.uniqueName, originFlatSo, remoteComp.flatSo, remoteComp.supportDiff);
                }
                downloadInfos.add(downloadInfo);
            } else {
                VitaContext.getModuleProvider().getErrorTracker().report(remoteComp.uniqueName, 35, SafeFormatUtils.format("local component version: %s, remote component version: %s", version, remoteComp.version));
            }
        }
        // Example: with three remote components, one blacklisted and two queued, start-update
        // receives those two ids and VitaDownload starts both.
        if (SafeCollections.size(downloadInfos) > 0) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(willDownloadCompIds);
            // report APM after invoke component start update callback
            ApmTool.reportPerceiveVersion(downloadInfos);
            VitaDownload.downloadComponents(downloadInfos);
        } else {
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(null);
            return null;
        }
        return downloadInfos;
    }

    /**
     * Converts every index component into an UpdateComp for the query's indices field; returns a
     * new list, which is empty when there are no index components.
     */
    private List<UpdateComp> buildIndexComps() {
        List<UpdateComp> comps = new ArrayList<>();
        for (Iterator<IndexComponent> i = SafeCollections.iterator(indexManager.getAllIndexComponents()); i.hasNext(); ) {
            IndexComponent comp = i.next();
            comps.add(UpdateComp.fromIndexComp(comp));
        }

        return comps;
    }
}
