/*
 * Queues component fetch requests, merges them, and sends them to the VitaClient as one FetchReq,
 * then fans each component's outcome out to the FetchRequestInfo listeners waiting on it. fetch()
 * moves work to a background task: interceptPatchedComps, then reportBizCheck, then dispatchFetch.
 * dispatchFetch may skip components already at the configured version, queues the rest in
 * pendingComps, registers listeners in compListeners, and then either schedules a delayed drain on
 * the handler or drains at once into doFetch. The doFetch callback reports the check results and
 * ends components with no download through notifyListeners. Download completion comes back through
 * onDownloadFinished and onCompFinishUpdate. pendingComps, compListeners, lastFetchTime and
 * requestDelayTime are shared between caller threads, the handler and client callbacks, and most
 * methods that touch compListeners synchronize on this instance.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeString;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.ResultInfo;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.ResultType;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.UpdateResult;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.FilePatchStore;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.fetch.FetchMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.FirstHitListener;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.module.VitaComponentCallback;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CollectionJoiner;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SoDiffUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Fields and helpers used here but not declared, such as componentStore, configCenter, foreground,
 * virtualVersionStore, checkUpdateConditions and buildDownloadInfosFromFetch, come from the
 * superclass. The overridden download and priority callbacks read and change the same
 * compListeners entries that fetch creates.
 */
public class VitaFetcherImpl extends VitaUpdaterImpl
        implements VitaManager.OnInnerCompUpdateListener, VitaComponentCallback {

    private static final String TAG4 = "Vita.VitaFetcherImpl";

    /**
     * The value is read once in the constructor as a decimal string of milliseconds. An empty
     * value keeps the default. A value that does not parse is logged and also keeps the default.
     */
    private final static String CONFIG_KEY_REQUEST_DELAY = "vita.sub_component_request_delay_1090";
    //用于限制 VitaFetcherImpl.fetch 多次调用的频率
    private final static int DEFAULT_REQUEST_DELAY = 1000;
    //延迟拉取组件的消息 what 值
    private final static int FETCH_TARGET_MSG = -1000;
    //请求顺序
    private static final AtomicInteger requestSeq = new AtomicInteger(1);
    //请求延时，默认1000ms
    private int requestDelayTime = DEFAULT_REQUEST_DELAY;
    //上次请求时间
    private long lastFetchTime = -1;
    //将几个请求合成一个处理，免得频繁请求
    // key: compId 列表
    // value：请求的优先级、是否允许后台下载、是否需要把最新版本立即下载到本地等配置信息
    private final Map<Collection<String>, FetchCompInfo> pendingComps = new ConcurrentHashMap<>();
    //每个组件注册的监听器
    // 一个组件可以有多个FetchRequestInfo
    private final Map<String, List<FetchRequestInfo>> compListeners = new ConcurrentHashMap<>();


    /**
     * Read only by applyLocalResult, to find the directory name of a locally stored component.
     */
    private final LocalComponentRepo localRepository;

    /**
     * Told which components a fetch asked for, after patched components are removed.
     */
    private final FirstHitListener firstHitListener;
    /**
     * Supplies the component directory; interceptPatchedComps uses it to decide whether a patched
     * component can be served locally.
     */
    private final IVitaDebugger debugger;
    /**
     * Holds the file-separate patches. Components with a patch are served locally in
     * interceptPatchedComps and get extra handling in applyLocalResult.
     */
    private final FilePatchStore patchRegistry;
    //处理延迟拉取组件的消息
    private final PddHandler handler;
    /**
     * Runs each listener's invokeFetchEnd off the lock held by notifyListeners, so listener
     * callbacks never run inside this object's monitor.
     */
    private final SmartExecutor executor;

    /**
     * Order matters: the handler and its callback are built first, then the configured delay is
     * parsed, then this instance is registered with the VitaManager, and finally the executor is
     * obtained.
     */
    public VitaFetcherImpl(LocalCompRepository compRepository,
                           VirtualVersionStore virtualVersionStore,
                           IForeground appForeground,
                           IndexComponentManager indexStorage,
                           LowPower lowPower,
                           IConfigCenter configCenter,
                           LocalComponentRepo localComponentRepo,
                           FirstHitListener firstHitListener,
                           IVitaDebugger debugger,
                           FilePatchStore patchRegistry) {
        super(compRepository,
                virtualVersionStore,
                appForeground,
                indexStorage,
                lowPower,
                configCenter
        );
        this.localRepository = localComponentRepo;
        this.firstHitListener = firstHitListener;
        this.debugger = debugger;
        this.patchRegistry = patchRegistry;

        // The callback returns true only for FETCH_TARGET_MSG. Any other what returns false and is
        // left to default handling.
        handler = HandlerBuilder.generateShare(ThreadBiz.BS)
                .callback(
                        msg -> {
                            // The delayed drain always runs with kind 2, whatever the queued
                            // priorities are. On failure, the drained comps are notified FAIL.
                            if (msg.what == FETCH_TARGET_MSG) {
                                Logger.info(TAG4, "Receive Message FETCH_TARGET_COMPONENT. %d", msg.what);
                                try {
                                    Map<Collection<String>, FetchCompInfo> fetchCompInfoMap = drainPendingComps();
                                    Pair<Boolean, IFetcherListener.ResultInfo> resultInfoPair = doFetch(fetchCompInfoMap, 2);
                                    // first is false when nothing was pending, when
                                    // checkUpdateConditions stopped the request, or when the
                                    // merged map came out empty. In each of these cases no request
                                    // was sent.
                                    if (!NullUnboxGuard.unboxBoolean(resultInfoPair.first)) {
                                        notifyFailed(resultInfoPair.second, filterForbidModeComps(fetchCompInfoMap));
                                    }
                                } catch (Exception e) {
                                    Logger.error(TAG4, SafeString.format("fetch components error: %s", SafeCollections.getMessage(e)), e);
                                }
                                return true;
                            }
                            return false;
                        })
                .build();

        // The default is passed as the string "1000". A missing key therefore parses to the same
        // 1000 ms as DEFAULT_REQUEST_DELAY.
        String requestDelayTimeStr = configCenter.getConfiguration(CONFIG_KEY_REQUEST_DELAY, String.valueOf(DEFAULT_REQUEST_DELAY));
        try {
            if (!TextUtils.isEmpty(requestDelayTimeStr)) {
                // A negative value is accepted as-is. With a negative delay, timeDiff <
                // requestDelayTime never holds, so requests are never delayed.
                requestDelayTime = Integer.parseInt(requestDelayTimeStr);
            }
        } catch (Exception e) {
            Logger.error(TAG4, SafeString.format("VitaFetcherImpl parse requestDelayTime error. delayTimeStr: %s", requestDelayTimeStr), e);
        }
        // Registers this instance with the VitaManager as an inner component update listener.
        // Completion events for components then reach notifyListeners.
        VitaContext.getVitaManager().addOnInnerCompUpdateListener(this);
        // Uses the VitaFetcher sub-pool; notifyListeners posts listener callbacks onto it.
        executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.VitaFetcher);
    }

    /**
     * 上报配置检查和更新的埋点数据
     */
    private void reportConfigCheck(String compId, FetchRequestInfo info, String bizType, JSONObject versionObject, boolean skipUpdate) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        long updateTime = System.currentTimeMillis();
        String oldVersion = componentStore.getCompVersion(compId);
        // optString with a null fallback returns null when compId is not in the config map; it is
        // then reported as an empty newVersion.
        String jsonCompVersion = versionObject.optString(compId, null);

        Map<String, String> stringMap = ConcurrentMapBuilder.of("eventType", "config_check_update")
                .put("compId", CompIdUtils.getCompId(compId))
                .put("isHighPriority", info.downloadImmediately ? "1" : "0")
                .put("taskPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(info.downloadPriority)))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isBackgroud", String.valueOf(foreground.isBackground()))
                .put("isFirst", String.valueOf(info.isFirstUpdate(compId)))
                .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)))
                .build();
        Map<String, String> reportStringData = ConcurrentMapBuilder.of("oldVersion", oldVersion == null ? "" : oldVersion)
                .put("newVersion", jsonCompVersion == null ? "" : jsonCompVersion)
                .put("isVersionSame", String.valueOf(skipUpdate))
                .put("bizType", bizType == null ? "default" : bizType)
                .build();
        Map<String, Float> reportFloatData = null;
        Map<String, Long> reportLongData = ConcurrentMapBuilder.of("costTime", updateTime - info.startTime).build();
        ReportUtil.report("manual_update", stringMap, reportStringData, reportFloatData, reportLongData);
        //更新下一个阶段的开始时间
        info.configCheckTime = updateTime;
        info.stage = "config_check_update";
    }

    @Override
    public void fetch(final FetchRequestInfo fetchRequestInfo) {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "VitaFetcherImpl#fetch", () -> {
            // FetchMonitor sees every request, including ones whose components are all served
            // locally afterwards.
            FetchMonitor.monitor(fetchRequestInfo);

            List<String> resultList = new ArrayList<>();
            List<String> list = fetchRequestInfo.getCompIds();

            // resultList starts as a copy of the requested ids. Components served from a local
            // file-separate patch are then removed from it. A null or empty request leaves
            // resultList empty.
            interceptPatchedComps(list, resultList);
            // Runs before dispatchFetch so that bizCheckTime and the biz_check_sub_update stage
            // are set before the config check. reportCallbackResult measures configCheckTime from
            // that point.
            reportBizCheck(resultList, fetchRequestInfo.getBizType(), fetchRequestInfo);
            firstHitListener.onCompsHit(resultList);

            try {
                // A fresh copy is passed so that dispatchFetch can change its own list without
                // affecting resultList.
                List<String> iRequestCompsList = new ArrayList<>(resultList);
                Logger.info(TAG4, "fetch latest comps immediately for %s", iRequestCompsList);
                dispatchFetch(iRequestCompsList, fetchRequestInfo.getBizType(), fetchRequestInfo);
            } catch (Exception e) {
                Logger.error(TAG4, "fetch latest comps exception", e);
            }

        });
    }

    /**
     * 分场景实现组件拉取
     *
     * @param compList 组件编号
     * @param bizType  业务类型
     */
    private synchronized void dispatchFetch(List<String> compList, String bizType, FetchRequestInfo info) {
        if (TextUtils.isEmpty(bizType)) {
            bizType = "default";
        }
        List<String> requestCompList = new ArrayList<>(compList);

        // Every requested component is unblocked first, including ones skipped below for already
        // being up to date.
        Iterator<String> it = SafeCollections.iterator(requestCompList);

        while (it.hasNext()) {
            String comp = it.next();
            VitaContext.getVitaManager().unblockComponent(comp);
        }

        // 手动更新流程中，判断本地版本是否已是线上配置的版本
        if (ABUtils.enableToOptimizeManualCompUpdate()) {
            try {
                String compVersionMapStr = configCenter.getConfiguration(
                        "component.manual_component_latest_version",
                        "{}"
                );

                // Malformed JSON throws here and is caught below. In that case nothing has been
                // removed, so every component continues to the fetch.
                JSONObject jsonCompVersionMap = new JSONObject(compVersionMapStr);
                List<String> skipUpdateCompId = new ArrayList<>();
                for (String compId : requestCompList) {
                    if (TextUtils.isEmpty(compId)) {
                        continue;
                    }
                    String jsonCompVersion = jsonCompVersionMap.optString(compId, null);
                    if (jsonCompVersion == null) {
                        Logger.debug(TAG4, "component version is not config online: key=%s", compId);
                        continue;
                    }
                    String localCompVersion = componentStore.getCompVersion(compId);
                    if (localCompVersion == null || TextUtils.equals(localCompVersion, "0.0.0")) {
                        Logger.debug(TAG4, "component is not exists in local: key=%s", compId);
                        continue;
                    }
                    if (TextUtils.equals(localCompVersion, jsonCompVersion)) {
                        Logger.info(TAG4, "component version equals config online, intercept!! key=%s", compId);
                        skipUpdateCompId.add(compId);
                        reportConfigCheck(compId, info, bizType, jsonCompVersionMap, true);
                    }
                }
                // Removal happens only after the whole loop. An exception part-way through
                // therefore leaves every component in the request list.
                requestCompList.removeAll(skipUpdateCompId);
                // skipUpdate comp 告知fetch结果
                for (String compId : skipUpdateCompId) {
                    if (info.listener != null) { // 直接拉取，拉取完成就通知它
                        // The finish is synchronous, on this thread, and never goes through
                        // compListeners. It runs only when the caller gave a listener, so
                        // applyLocalResult is also skipped when there is no listener.
                        finishWithoutUpdate(compId,
                                new ResultInfo(ResultType.NO_UPDATE_QPS, "no need to update"),
                                info);
                    }
                }
                // 其余需要拉取的组件上报配置检查
                for (String compId : requestCompList) {
                    reportConfigCheck(compId, info, bizType, jsonCompVersionMap, false);
                }
            } catch (Exception e) {
                Logger.info(TAG4, "process manual version error", e);
            }
        }
        // When every component was skipped, nothing is queued. Execution still falls through to
        // the throttle and drain below, which may send components queued by earlier calls.
        if (SafeCollections.size(requestCompList) != 0) {
            // fetchInfo，用于拉取组件
            List<String> realRequestCompList = new ArrayList<>();
            // 默认false，是否过滤重复的组件拉取
            boolean filterRepeat = TextUtils.equals("true", configCenter.getExpValue("vita_fetch_filter_repeat_comp", "false"));
            if (filterRepeat) {
                Iterator<String> itor = SafeCollections.iterator(requestCompList);
                while (itor.hasNext()) {
                    String iCompId = itor.next();
                    List<FetchRequestInfo> fetchRequestInfos = SafeCollections.get(compListeners, iCompId);
                    // 15秒内已有该组件的请求则不再重复拉取
                    if (fetchRequestInfos == null || fetchRequestInfos.isEmpty()) {
                        realRequestCompList.add(iCompId);
                    } else {
                        FetchRequestInfo fetchRequestInfo4Comp = SafeCollections.get(fetchRequestInfos, 0);
                        // Example: request A for comp x starts at t=0 and request B asks for x at
                        // t=10s. B does not re-request x, but B is still registered below and gets
                        // A's result. At t=20s, x would be requested again.
                        if (fetchRequestInfo4Comp != null && System.currentTimeMillis() - fetchRequestInfo4Comp.startTime < 15 * 1000) {
                            continue;
                        }
                        realRequestCompList.add(iCompId);
                    }
                }
            }
            //这里把组件放在待定列表中，后续再统一处理
            SafeCollections.put(pendingComps, !filterRepeat ? requestCompList : realRequestCompList,
                    new FetchCompInfo(bizType, info.downloadImmediately, info.startTime, info.allowBackgroundDownload, info.downloadPriority));
            // Without a listener nothing is registered, so the download and priority callbacks see
            // no request for these components.
            if (info.listener != null) {
                Iterator<String> iterator = SafeCollections.iterator(requestCompList);
                while (iterator.hasNext()) {
                    String compId = iterator.next();
                    registerListener(compId, info);
                }
            }
        }
        //时间间隔
        long timeDiff = System.currentTimeMillis() - lastFetchTime;
        // 是否是极速下载某个组件
        boolean immediateDownload = info.downloadPriority == 8;
        //非极速下载，且距离上次下载时间不到 requestDelayTime，延后执行，避免频繁下载任务
        if (!immediateDownload && !AbTestUtils.isOptMergeRequestEnabled() && lastFetchTime > 0 && timeDiff < requestDelayTime) {
            Logger.info(TAG4, "Will fetch components after %dms for components: \n%s", requestDelayTime - timeDiff,
                    requestCompList);
            handler.removeMessages(FETCH_TARGET_MSG);
            handler.sendEmptyMessageDelayed(
                    "VitaFetch#fetchTargetComponent",
                    FETCH_TARGET_MSG,
                    requestDelayTime - timeDiff
            );
            return;
        }

        // The direct path drains every queued entry, including those queued by other callers. This
        // caller's downloadPriority is then used as the kind for the whole batch.
        Map<Collection<String>, FetchCompInfo> fetchCompInfoMap = drainPendingComps();
        Pair<Boolean, IFetcherListener.ResultInfo> resultInfoPair = doFetch(fetchCompInfoMap, info.downloadPriority);
        boolean isSuccess = NullUnboxGuard.unboxBoolean(resultInfoPair.first);
        if (!isSuccess) {
            // Collects the ids of every drained component, so each of them gets the FAIL result,
            // not only this caller's.
            Set<String> fetchRequestCompList = filterForbidModeComps(fetchCompInfoMap);
            notifyFailed(resultInfoPair.second, fetchRequestCompList);
        }
    }

    /**
     * For each id with a registered patch and a non-empty component directory, the patch is told
     * the component was updated with version "0.0.0" and SUCCESS. The id is then removed from
     * resultList so it is not fetched. A component whose patch lookup returns null stays in the
     * fetch. If an id appears twice, each copy triggers a callback and removes one entry.
     */
    private void interceptPatchedComps(List<String> list, List<String> resultList) {
        if (list == null || SafeCollections.size(list) <= 0 || resultList == null)
        {
            Logger.info(TAG4, "compIdList is empty");
            return;
        }
        resultList.addAll(list);
        Iterator<String> it = SafeCollections.iterator(list);
        while (it.hasNext())
        {
            String compId = it.next();
            if (compId == null)
            {
                continue;
            }
            if (patchRegistry.hasPatch(compId))
            {
                String existComponentDir = debugger.getComponentDir(compId);
                if (!TextUtils.isEmpty(existComponentDir))
                {
                    IFileSeparatePatch fileSeparatePatch = patchRegistry.getPatch(compId);
                    if (fileSeparatePatch == null)
                    {
                        Logger.error(TAG4, "fileSeparatePatch is null, compId is %s", compId);
                        continue;
                    }
                    String componentDir = debugger.getComponentDir(compId);
                    // The completion callback only logs. A failed patch update does not put the
                    // component back into the fetch.
                    IFileSeparatePatch.CompUpdatedInfo updatedInfo = new IFileSeparatePatch.CompUpdatedInfo(compId,
                            "0.0.0", componentDir, (success, errorMsg) ->
                    {
                        if (!success)
                        {
                            Logger.error(TAG4, "process result is false, compId is %s, errorMsg is %s", compId, errorMsg);
                        } else
                        {
                            Logger.info(TAG4, "fileSeparatePatchCompUpdated success, , compId is %s", compId);
                        }
                    }, UpdateResult.SUCCESS, null);

                    fileSeparatePatch.onCompUpdated(updatedInfo);

                    resultList.remove(compId);

                    Logger.info(TAG4, "intercept component, compId is:%s", compId);
                }
            }
        }
    }

    /**
     * 上报组件业务数据
     */
    private void reportBizCheck(List<String> componentList, String bizType, FetchRequestInfo info) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        long bizTime = System.currentTimeMillis();
        Iterator<String> it = SafeCollections.iterator(componentList);
        while (it.hasNext()) {
            String componentName = it.next();
            String oldVersion = componentStore.getCompVersion(componentName);
            final Map<String, String> stringMap = ConcurrentMapBuilder.of("eventType", "biz_check_sub_update")
                    .put("compId", CompIdUtils.getCompId(componentName))
                    .put("isHighPriority", info.downloadImmediately ? "1" : "0")
                    .put("taskPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(info.downloadPriority)))
                    .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                    .put("isBackgroud", String.valueOf(foreground.isBackground()))
                    .put("isFirst", String.valueOf(info.isFirstUpdate(componentName)))
                    .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(componentName)))
                    .build();
            final Map<String, String> reportStringData = ConcurrentMapBuilder.of("oldVersion", oldVersion == null ? "" : oldVersion)
                    .put("bizType", bizType == null ? "default" : bizType)
                    .build();
            final Map<String, Float> reportFloatData = null;
            final Map<String, Long> reportLongData = ConcurrentMapBuilder.of("fromAppStartTime", bizTime - VitaContext.getVitaProvider().appStartTime())
                    .put("costTime", bizTime - info.startTime)
                    .put("sum", (long) SafeCollections.size(componentList))
                    .build();
            ReportUtil.report("manual_update", stringMap, reportStringData, reportFloatData, reportLongData);
        }
        info.bizCheckTime = bizTime;
        info.stage = "biz_check_sub_update";
    }

    /**
     * 收集所有待拉取组件的 compId
     */
    private Set<String> filterForbidModeComps(Map<Collection<String>, FetchCompInfo> fetchCompInfoMap) {
        Set<String> fetchRequestCompList = new HashSet<>();
        if (fetchCompInfoMap != null && !fetchCompInfoMap.isEmpty()) {
            Set<Collection<String>> comIdListSet = fetchCompInfoMap.keySet();
            if (comIdListSet != null && !comIdListSet.isEmpty()) {
                for (Collection<String> compIds : comIdListSet) {
                    if (compIds == null || compIds.isEmpty()) {
                        continue;
                    }
                    fetchRequestCompList.addAll(compIds);
                }
            }

        }
        return fetchRequestCompList;
    }

    /**
     * 取出所有待定的组件信息，并加锁清空待定列表
     */
    private Map<Collection<String>, FetchCompInfo> drainPendingComps() {
        // The lock only keeps drains from overlapping; dispatchFetch puts entries without it.
        // Entries are removed by matching the copied entries rather than by clear(), so a key
        // added after the copy stays queued for the next drain.
        synchronized (pendingComps) {
            Map<Collection<String>, FetchCompInfo> map = new HashMap<>(pendingComps);
            pendingComps.entrySet().removeAll(map.entrySet());
            return map;
        }
    }

    /**
     * 注册组件监听
     */
    private synchronized void registerListener(String compId, FetchRequestInfo info) {
        if (TextUtils.isEmpty(compId)) return;
        Logger.info(TAG4, "register IFetcherListener for %s", compId);
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, compId);
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<>());
            // 该组件的第一个监听请求
            info.firstListener = true;
        }
        listeners.add(info);
        SafeCollections.put(compListeners, compId, listeners);
    }

    /**
     * 上报组件操作结果数据
     */
    private void reportCallbackResult(String compId, UpdateResult result, ResultInfo resultInfo, FetchRequestInfo info) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        long totalCostTime = System.currentTimeMillis();
        final String newVersion = componentStore.getCompVersion(compId);

        final Map<String, String> stringMap = new HashMap<String, String>();
        SafeCollections.put(stringMap, "eventType", "biz_callback_result");
        SafeCollections.put(stringMap, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(stringMap, "isHighPriority", info.downloadImmediately ? "1" : "0");
        SafeCollections.put(stringMap, "taskPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(info.downloadPriority)));
        SafeCollections.put(stringMap, "result", String.valueOf(result));
        SafeCollections.put(stringMap, "downloaderJump", String.valueOf(true));
        SafeCollections.put(stringMap, "isFirst", String.valueOf(info.isFirstUpdate(compId)));
        SafeCollections.put(stringMap, "useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)));
        SafeCollections.put(stringMap, "isV3Update", String.valueOf(V3CompUtils.isV3Comp(compId)));
        SafeCollections.put(stringMap, "reWritedHost", info.reWritedHost);
        // resultInfo is the object passed in by notifyListeners and shared by every listener of
        // the component, so this change is visible outside this method.
        if (result == UpdateResult.SUCCESS && !info.firstListener) {
            resultInfo.resultType = ResultType.SUCCESS_ADV;
        }
        SafeCollections.put(stringMap, "resultType", String.valueOf(resultInfo.resultType));
        SafeCollections.put(stringMap, "processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()));
        SafeCollections.put(stringMap, "isBackgroud", String.valueOf(foreground.isBackground()));

        final HashMap<String, String> reportStringData = new HashMap<String, String>();
        SafeCollections.put(reportStringData, "errorMsg", resultInfo.errorMsg);
        SafeCollections.put(reportStringData, "new_version", newVersion);

        final HashMap<String, Long> reportLongData = new HashMap<String, Long>();
        SafeCollections.put(reportLongData, "costTime", totalCostTime - info.startTime);
        // Each duration is added only when all earlier stage times are non-zero. Example: bizCheck
        // 1000, configCheck 1200, startCheck 1250, checkUpdate 1800, downloadEnd 3000, now 3500
        // gives configCheckTime 200, startCheckTime 50, checkUpdateTime 550, downloadTime 1200 and
        // patchTime 500. Without a config check, none of these are reported.
        if (info.bizCheckTime != 0 && info.configCheckTime != 0) {
            SafeCollections.put(reportLongData, "configCheckTime", info.configCheckTime - info.bizCheckTime);
            if (info.startCheckTime != 0) {
                SafeCollections.put(reportLongData, "startCheckTime", info.startCheckTime - info.configCheckTime);
                if (info.checkUpdateTime != 0) {
                    SafeCollections.put(reportLongData, "checkUpdateTime", info.checkUpdateTime - info.startCheckTime);
                    if (info.downloadEndTime != 0) {
                        SafeCollections.put(reportLongData, "downloadTime", info.downloadEndTime - info.checkUpdateTime);
                        SafeCollections.put(reportLongData, "downloadWaitTime", info.downloadWaitTime);
                        SafeCollections.put(reportLongData, "downloadNetTime", info.downloadNetTime);
                        SafeCollections.put(stringMap, "downloadIsJumpSuspend", String.valueOf(info.downloadIsJumpSuspend));
                        SafeCollections.put(stringMap, "downloadIsBgSuspend", String.valueOf(info.downloadIsBgSuspend));
                        SafeCollections.put(stringMap, "isDowngrade", String.valueOf(info.downgrade));
                        SafeCollections.put(reportLongData, "patchTime", totalCostTime - info.downloadEndTime);
                    }
                }
            }
        }
        final Map<String, Float> reportFloatData = null;
        ReportUtil.report("manual_update", stringMap, reportStringData, reportFloatData, reportLongData);
    }

    /**
     * 上报结果回调事件
     */
    private void reportFinishBizCallback(String componentName, long costTime, long callbackTime, boolean isImmediateDownload, int downloadPriority, boolean isFirst, String reWritedHost) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        final String newVersion = componentStore.getCompVersion(componentName);
        final Map<String, String> stringMap = ConcurrentMapBuilder.of("eventType", "finish_biz_callback")
                .put("compId", CompIdUtils.getCompId(componentName))
                .put("isHighPriority", isImmediateDownload ? "1" : "0")
                .put("taskPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(downloadPriority)))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isBackgroud", String.valueOf(foreground.isBackground()))
                .put("isFirst", String.valueOf(isFirst))
                .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(componentName)))
                .put("reWritedHost", reWritedHost)
                .build();
        final Map<String, String> reportStringData = ConcurrentMapBuilder.of("new_version", newVersion == null ? "" : newVersion)
                .build();
        final Map<String, Float> reportFloatData = null;
        final Map<String, Long> reportLongData = ConcurrentMapBuilder.of("costTime", costTime)
                .put("callbackTime", callbackTime)
                .build();
        ReportUtil.report("manual_update", stringMap, reportStringData, reportFloatData, reportLongData);
    }

    /**
     * Applies only to components with a file-separate patch. If the local copy's
     * "<compKey>.md5checker" file validates the component directory, a NO_UPDATE or FAIL is turned
     * into SUCCESS. Reassigning result changes only the value given to
     * notifyFileSeparatePatchUpdated; callers keep their own UpdateResult. The changes to
     * resultInfo do reach callers, because the object is shared.
     */
    private void applyLocalResult(String compKey, UpdateResult result, ResultInfo resultInfo) {
        if (!patchRegistry.hasPatch(compKey)) {
            return;
        }
        LocalComponentInfo localComponentInfo = localRepository.getLocalComp(compKey);
        if (localComponentInfo != null) {
            // The checker path is <component dir>/<dirName>/<compKey>.md5checker. A missing or
            // unreadable checker leaves result and resultInfo unchanged.
            Md5Checker md5Checker = Md5CheckerReader.read(new File(new File(VitaContext.getDirForComponent(compKey),
                            localComponentInfo.dirName), compKey + ".md5checker").getAbsolutePath()
            );
            if (md5Checker != null && NullUnboxGuard.unboxBoolean(md5Checker.validateMd5(new File(VitaContext.getDirForComponent(compKey), localComponentInfo.dirName)).first)) {
                result = UpdateResult.SUCCESS;
                resultInfo.resultType = ResultType.SUCCESS;
                resultInfo.errorMsg = null;
                Logger.info(TAG4, "comp exist in local, change no update to success, compId: %s", compKey);
            }
        }

        ((VitaManagerImpl) VitaContext.getVitaManager()).notifyFileSeparatePatchUpdated(compKey, result, resultInfo.errorMsg);
    }

    /**
     * Used for components skipped because they already match the configured version. Both steps
     * run synchronously on the caller's thread instead of through the executor.
     */
    private void finishWithoutUpdate(String compId, ResultInfo resultInfo, FetchRequestInfo info) {
        applyLocalResult(compId, UpdateResult.NO_UPDATE, resultInfo);
        invokeFetchEnd(compId, UpdateResult.NO_UPDATE, resultInfo, info);
    }


    /**
     * Does nothing when the request has no listener. The durations passed to the listener are
     * clamped at zero. Example: if checkUpdateTime was never set (0) and startTime is 5000, max(0,
     * -5000) gives 0, and downloadTime is 0 the same way when downloadEndTime is 0.
     */
    private void invokeFetchEnd(
            final String compId,
            final UpdateResult result,
            final ResultInfo resultInfo,
            final FetchRequestInfo fetchRequestInfo
    ) {
        if (fetchRequestInfo.listener != null) {
            reportCallbackResult(compId, result, resultInfo, fetchRequestInfo);
            // The listener's own cost is timed with elapsedRealtime, which is monotonic. The total
            // time reported afterwards uses currentTimeMillis because startTime is a wall-clock
            // value.
            long callbackStartTime = SystemClock.elapsedRealtime();
            long checkUpdateTime = Math.max(0, fetchRequestInfo.checkUpdateTime - fetchRequestInfo.startTime);
            long downloadTime = Math.max(0, fetchRequestInfo.downloadEndTime - fetchRequestInfo.checkUpdateTime);
            fetchRequestInfo.listener.onFetchEnd(new IFetcherListener.FetchEndInfo(
                    compId,
                    result,
                    resultInfo.errorMsg,
                    resultInfo.resultType,
                    checkUpdateTime,
                    downloadTime
            ));
            long callbackEndTime = SystemClock.elapsedRealtime();
            long callbackCostTime = callbackEndTime - callbackStartTime;
            Logger.info(TAG4, "%s callback cost time is %d", compId, callbackCostTime);
            reportFinishBizCallback(compId, System.currentTimeMillis() - fetchRequestInfo.startTime, callbackCostTime, fetchRequestInfo.downloadImmediately, fetchRequestInfo.downloadPriority, fetchRequestInfo.isFirstUpdate(compId), fetchRequestInfo.reWritedHost);
        }
    }

    /**
     * 分发结果通知
     */
    private synchronized void notifyListeners(String compId, UpdateResult result, ResultInfo resultInfo) {
        if (TextUtils.isEmpty(compId)) return;
        applyLocalResult(compId, result, resultInfo);
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, compId);
        if (listeners == null || SafeCollections.size(listeners) <= 0) {
            return;
        }
        Iterator<FetchRequestInfo> it = SafeCollections.iterator(listeners);
        while (it.hasNext()) {
            final FetchRequestInfo info = it.next();
            if (info == null) continue;
            executor.execute("VitaFetcherImpl#onCompFetched", () -> invokeFetchEnd(compId, result, resultInfo, info));
        }
        compListeners.remove(compId);
        Logger.info(TAG4, "invoke and remove IFetcherListener for comp: %s; result: %s, listener size: %d", compId, result, SafeCollections.size(listeners));

    }

    /**
     * Turns the list-keyed pending map into one FetchCompInfo per component. When a component
     * appears under several keys, its priority becomes 8 if any entry has 8,
     * allowBackgroundDownload is true if any entry allows it, and every biz type is added.
     * Immediacy and startTime come from whichever key is visited first, and HashMap order is
     * unspecified. Example: [a,b] with biz X, priority 2 and [b] with biz Y, priority 8 make b
     * priority 8 with both biz types.
     */
    private Map<String, FetchCompInfo> mergeBizTypes(Map<Collection<String>, FetchCompInfo> fetchCompInfoMap) {
        Map<String, FetchCompInfo> compBizTypeMap = new HashMap<>();
        if (fetchCompInfoMap == null || fetchCompInfoMap.isEmpty()) {
            Logger.warn(TAG4, "getNewCompBizTypeMap originCompBizTypeMap: %s", fetchCompInfoMap);
            return compBizTypeMap;
        }
        Set<Collection<String>> comIdListSet = fetchCompInfoMap.keySet();
        if (comIdListSet == null || comIdListSet.isEmpty()) {
            Logger.warn(TAG4, "getNewCompBizTypeMap comIdListSet: %s", comIdListSet);
            return compBizTypeMap;
        }

        for (Collection<String> compIds : comIdListSet) {
            if (compIds == null || compIds.isEmpty()) {
                Logger.warn(TAG4, "getNewCompBizTypeMap compIds: %s", compIds);
                continue;
            }
            FetchCompInfo compInfo = SafeCollections.get(fetchCompInfoMap, compIds);
            if (compInfo == null) {
                // A key with no info falls back to biz type "default", not immediate, started now,
                // no background download, priority 2.
                compInfo = new FetchCompInfo("default", false, System.currentTimeMillis(), false, 2);
            }
            for (String compId : compIds) {
                if (TextUtils.isEmpty(compId)) {
                    Logger.warn(TAG4, "getNewCompBizTypeMap compId: %s", compId);
                    continue;
                }

                FetchCompInfo tempCompInfo = SafeCollections.get(compBizTypeMap, compId);
                if (tempCompInfo == null) {
                    // A new copy is made so that raising the priority or background flag never
                    // changes the FetchCompInfo shared by the other ids under the same key.
                    tempCompInfo = new FetchCompInfo(compInfo.getBizType(), compInfo.isDownloadImmediately(), compInfo.getStartTime(),
                            compInfo.isAllowBackgroundDownload(), compInfo.getDownloadPriority());
                } else {
                    if (tempCompInfo.getDownloadPriority() != 8 && compInfo.getDownloadPriority() == 8) {
                        tempCompInfo.setDownloadPriority(8);
                    }
                    if (!tempCompInfo.isAllowBackgroundDownload() && compInfo.isAllowBackgroundDownload()) {
                        tempCompInfo.setAllowBackgroundDownload(true);
                    }
                }
                tempCompInfo.addBizType(compInfo.getBizType());
                SafeCollections.put(compBizTypeMap, compId, tempCompInfo);
            }
        }
        Logger.info(TAG4, "getNewCompBizTypeMap compBizTypeMap is: %s", compBizTypeMap);
        return compBizTypeMap;
    }

    /**
     * Reports a check event, then advances the stage of pending requests whose startTime equals
     * the given startTime. Matching by timestamp is how a request is picked out, so two requests
     * started in the same millisecond both advance. startCheckTime is set only when moving on from
     * config_check_update. Any event that arrives while the stage is start_check_update sets
     * checkUpdateTime. When the switch is off it returns before any stage changes.
     */
    private synchronized void reportCheckEvent(String compId, String eventType, String bizType, String oldVersion, String newVersion,
                                               int index, boolean isHighPriority, int taskPriority, long startTime) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        long updateTime = System.currentTimeMillis();
        final Map<String, String> stringMap = ConcurrentMapBuilder.of("eventType", eventType)
                .put("compId", CompIdUtils.getCompId(compId))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isHighPriority", isHighPriority ? "1" : "0")
                .put("taskPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(taskPriority)))
                .put("downloaderJump", String.valueOf(true))
                .put("isBackgroud", String.valueOf(foreground.isBackground()))
                .put("isFirst", String.valueOf(VitaUtils.isDefaultVersion(compId)))
                .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)))
                .build();

        final Map<String, String> reportStringData = ConcurrentMapBuilder.of("oldVersion", oldVersion != null ? oldVersion : "")
                .put("newVersion", newVersion != null ? newVersion : "")
                .put("isSameVersion", String.valueOf(TextUtils.equals(oldVersion != null ? oldVersion : "", newVersion != null ? newVersion : "")))
                .put("bizType", bizType != null ? bizType : "default")
                .build();

        final Map<String, Float> reportFloatData = null;
        final Map<String, Long> reportLongData = ConcurrentMapBuilder.of("index", (long) index)
                .put("costTime", updateTime - startTime)
                .build();
        ReportUtil.report("manual_update", stringMap, reportStringData, reportFloatData, reportLongData);
        // 更新fetchRequestInfo的当前阶段及各阶段时间
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, compId);
        if (listeners == null || SafeCollections.size(listeners) <= 0) {
            return;
        }
        Iterator<FetchRequestInfo> it = SafeCollections.iterator(listeners);
        while (it.hasNext()) {
            FetchRequestInfo info = it.next();
            // 只更新本次请求对应的 FetchRequestInfo
            if (info.startTime != startTime) continue;
            if (TextUtils.equals(eventType, "start_check_update") && TextUtils.equals(info.stage, "config_check_update")) {
                // 从config_check阶段进入start_check_update
                info.startCheckTime = updateTime;
            } else if (TextUtils.equals(info.stage, "start_check_update")) {
                // 上一次状态是start_check_update，这次是检查更新的结果
                info.checkUpdateTime = updateTime;
            }
            info.stage = eventType;
        }
    }

    /**
     * Returns true once the request has been handed to the client; real outcomes arrive later
     * through the callback. It returns false in three cases: an empty map (EXCEPTION_PROTECTION),
     * a stop from checkUpdateConditions (with its own ResultInfo), or an empty merged map
     * (APP_BACKGROUND). kind is used only by checkUpdateConditions.
     */
    private Pair<Boolean, ResultInfo> doFetch(final Map<Collection<String>, FetchCompInfo> fetchCompMap, int kind) {
        // 没有等待下载的组件
        if (fetchCompMap == null || SafeCollections.size(fetchCompMap) <= 0) {
            Logger.info(TAG4, "VitaFetcherImpl FetchCompInfo stops!");
            return Pair.create(false, new ResultInfo(ResultType.EXCEPTION_PROTECTION, "RequestComp size is 0"));
        }
        final FetchReq request = new FetchReq();
        Map<String, FetchCompInfo> compBizTypeMap = mergeBizTypes(fetchCompMap);
        Pair<Boolean, ResultInfo> stopResultInfo = checkUpdateConditions(compBizTypeMap, kind);
        if (NullUnboxGuard.unboxBoolean(stopResultInfo.first)) {
            Logger.info(TAG4, "VitaFetcherImpl FetchCompInfo stops!");
            return Pair.create(false, stopResultInfo.second);
        }
        if (compBizTypeMap.isEmpty()) {
            Logger.info(TAG4, "compBizTypeMap is empty");
            return Pair.create(false, new ResultInfo(ResultType.APP_BACKGROUND, "AppBackground"));
        }
        // The sequence number is taken only after every early return, so stopped attempts use up
        // no numbers.
        final int seqKey = requestSeq.getAndIncrement();
        for (Iterator<String> it = compBizTypeMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            FetchCompInfo compInfo = SafeCollections.get(compBizTypeMap, key);
            if (compInfo == null) {
                Logger.info(TAG4, "innerExecute fetchCompInfo is null");
                compInfo = new FetchCompInfo("default", false, System.currentTimeMillis(), false, 2);
                SafeCollections.put(compBizTypeMap, key, compInfo);
            }
            Logger.info(TAG4, "innerExecute compId: %s, fetchCompInfo: %s", key, compInfo);
            // With the fetch-component experiment on, only the pending updates for this key are
            // searched; otherwise the full update list is. A component that is found is passed
            // through SoDiffUtils.filterFlatSoDiff against the virtual version store before it is
            // sent.
            UpdateComp updateComp = FakeCompHelper.findUpdateComp(
                    AbTestUtils.isOptFetchComponentEnabled() ? componentStore.getPendingUpdates(key) : componentStore.getUpdateCompList()
                    , key);
            if (updateComp != null) {
                List<UpdateComp> updateCompList = Arrays.asList(updateComp);
                SoDiffUtils.filterFlatSoDiff(updateCompList, this.virtualVersionStore);
            }
            final List<String> bizTypes = new ArrayList<>(compInfo.getBizTypes());
            if (updateComp != null) {
                Logger.info(TAG4, "UpdateComp: %s  version: %s", updateComp.name, updateComp.currentVersion);
                updateComp.bizTypes = bizTypes;
                request.getComponents().add(updateComp);
            } else {
                // A component with no known update entry is still sent, with only its name and biz
                // types and null version fields.
                UpdateComp updateCompOut = new UpdateComp(key, null, null, null, bizTypes, false);
                request.getComponents().add(updateCompOut);
            }
        }
        // Virtual versions are limited to the keys actually in this request.
        request.setVirtualVersions(virtualVersionStore.filterVirtualVersions(request.getComponentKeys()));

        final Map<String, String> bizTypeMap = new HashMap<>();
        for (Iterator<UpdateComp> it = SafeCollections.iterator(request.getComponents()); it.hasNext(); ) {
            UpdateComp comp = it.next();
            if (comp == null) {
                continue;
            }
            FetchCompInfo fetchCompInfo = SafeCollections.get(compBizTypeMap, comp.name);
            // A component can carry several biz types; they are joined into one string, with
            // "default" passed as the fallback, and reused for the result event in the callback.
            String type = CollectionJoiner.join(fetchCompInfo.getBizTypes(), "default");
            SafeCollections.put(bizTypeMap, comp.name, type);
            // The start event records the local version with an empty new version. Its startTime
            // decides which pending requests advance to start_check_update.
            reportCheckEvent(comp.name, "start_check_update", SafeCollections.get(bizTypeMap, comp.name),
                    comp.currentVersion, "", seqKey, fetchCompInfo.isDownloadImmediately(),
                    fetchCompInfo.getDownloadPriority(), fetchCompInfo.getStartTime());
        }

        // The callback captures request, compBizTypeMap, bizTypeMap and seqKey, and may run after
        // this method has returned and lastFetchTime has been updated.
        VitaContext.getVitaClient().fetch(request, new VitaClient.Callback2() {

            @Override
            public void onCallback(int code, Object data) {
                handleFetchResponse(code, (FetchResp) data);
            }

            public void handleFetchResponse(int code, FetchResp fetchResp) {
                // Only code 0 counts as success. A success code with a null response is sent to
                // the error reporter, and the method returns before any listener is notified.
                if (code == 0) {
                    if (fetchResp == null) {
                        VitaContext.getErrorReporter().onCaughtThrowable(
                                new Throwable("success code but null fetchResp"));
                        return;
                    }
                    // The server's delay becomes the throttle window for later dispatchFetch
                    // calls.
                    requestDelayTime = fetchResp.getDelayTime();
                    // An empty component list causes the local components to be reloaded; the
                    // report loop below then does nothing.
                    if (EmptyCheck.isEmpty(fetchResp.getLatestComponents())) {
                        Logger.info(TAG4, "CheckUpdate: receive component: null");
                        componentStore.reloadLocalComps();
                    }
                    for (Iterator<RemoteComponentInfo> it = SafeCollections.iterator(fetchResp.getLatestComponents()); it.hasNext(); ) {
                        RemoteComponentInfo componentInfo = it.next();
                        if (componentInfo == null) {
                            continue;
                        }
                        // Each returned component gets its V3 flag recorded and a
                        // check_update_result event comparing the local and remote versions. The
                        // default values used when the component is missing from compBizTypeMap
                        // only affect that report.
                        V3CompUtils.setActiveComp(componentInfo.uniqueName, componentInfo.isV3Comp);
                        FetchCompInfo compInfo = SafeCollections.get(compBizTypeMap, componentInfo.uniqueName);
                        Logger.info(TAG4, "remove vitaFetcher fetchCompInfo: %s", compInfo);
                        boolean isImmediateDownload;
                        int downloadPriority;
                        long startTime;
                        if (compInfo == null) {
                            isImmediateDownload = false;
                            downloadPriority = 2;
                            startTime = System.currentTimeMillis();
                        } else {
                            isImmediateDownload = compInfo.isDownloadImmediately();
                            downloadPriority = compInfo.getDownloadPriority();
                            startTime = compInfo.getStartTime();
                        }
                        String newBizType = SafeCollections.get(bizTypeMap, componentInfo.uniqueName);
                        reportCheckEvent(componentInfo.uniqueName, "check_update_result", newBizType, componentStore.getCompVersion(componentInfo.uniqueName),
                                componentInfo.version, seqKey, isImmediateDownload, downloadPriority, startTime);
                    }
                    // Components with no download entry are ended right away as NO_UPDATE. The
                    // others stay registered until a later finish event reaches notifyListeners.
                    List<CompDownloadInfo> downloadInfos = buildDownloadInfosFromFetch(request, fetchResp, compBizTypeMap);
                    notifyNoUpdate(request, downloadInfos);
                } else {
                    // Any non-zero code fails every requested component with API_RESULT_ERROR.
                    notifyFetchError(request, code);
                }
            }
        });
        // Set when the request is sent, not when the response arrives, so the throttle window is
        // measured from the send.
        lastFetchTime = System.currentTimeMillis();
        ReportUtil.reportManualRequestData(request.getComponentKeys());
        return Pair.create(true, new ResultInfo(ResultType.SUCCESS, "Sent Success"));
    }

    /**
     * A component whose local version is "0.0.0" is reported as NO_UPDATE_LOCAL_NULL, meaning
     * neither side has a version. Any other local version gives NO_UPDATE_API. Each component gets
     * its own ResultInfo.
     */
    private void notifyNoUpdate(FetchReq request, List<CompDownloadInfo> downloadInfoList) {
        for (Iterator<UpdateComp> it = SafeCollections.iterator(request.getComponents()); it.hasNext(); ) {
            UpdateComp comp = it.next();
            if (findDownloadInfo(comp, downloadInfoList) == null) {
                if (TextUtils.equals(componentStore.getCompVersion(comp.name),
                        "0.0.0")) {
                    notifyListeners(
                            comp.name,
                            UpdateResult.NO_UPDATE,
                            new ResultInfo(ResultType.NO_UPDATE_LOCAL_NULL, "local no version, remote no version")
                    );
                } else {
                    notifyListeners(
                            comp.name,
                            UpdateResult.NO_UPDATE,
                            new ResultInfo(ResultType.NO_UPDATE_API, "")
                    );
                }
            }
        }
    }

    /**
     * Each component gets its own ResultInfo carrying the code, for example code 500 gives "error
     * code: 500".
     */
    private void notifyFetchError(FetchReq request, int code) {
        for (Iterator<UpdateComp> it = SafeCollections.iterator(request.getComponents()); it.hasNext(); ) {
            notifyListeners(it.next().name,
                    UpdateResult.FAIL,
                    new ResultInfo(ResultType.API_RESULT_ERROR, "error code: " + code));
        }
    }

    /**
     * Linear search by remote uniqueName. A null list returns null, so notifyNoUpdate then ends
     * every requested component as NO_UPDATE.
     */
    private CompDownloadInfo findDownloadInfo(UpdateComp updateComp, List<CompDownloadInfo> infoList) {
        if (infoList == null) {
            return null;
        }
        for (Iterator<CompDownloadInfo> it = SafeCollections.iterator(infoList); it.hasNext(); ) {
            CompDownloadInfo downloadInfo = it.next();
            if (TextUtils.equals(downloadInfo.remoteInfo.uniqueName, updateComp.name)) {
                return downloadInfo;
            }
        }
        return null;
    }

    /**
     * Every component receives the same errorInfo instance. applyLocalResult may change that
     * instance for a patched component, and the change is then seen for the components that
     * follow.
     */
    private void notifyFailed(ResultInfo errorInfo, Set<String> fetchRequestCompList) {
        for (String compId : fetchRequestCompList) {
            if (compId == null) {
                continue;
            }
            Logger.warn(TAG4, "failed:%s", errorInfo.errorMsg);
            notifyListeners(compId, UpdateResult.FAIL, errorInfo);
        }
    }

    /**
     * suc selects SUCCESS or FAIL for every listed component, and all of them share the same
     * resultInfo.
     */
    @Override
    public void onCompFinishUpdate(List<String> compKeyList, final boolean suc, final ResultInfo resultInfo) {
        for (Iterator<String> it = SafeCollections.iterator(compKeyList); it.hasNext(); ) {
            notifyListeners(
                    it.next(),
                    suc ? UpdateResult.SUCCESS : UpdateResult.FAIL,
                    resultInfo
            );
        }
    }

    /**
     * Notifies no one. It reports a download_callback_result event for each waiting request and
     * stores the download timing that reportCallbackResult turns into downloadTime and patchTime.
     * downloadWaitTime is total time minus network time, clamped at zero; for example 1500 and
     * 1200 give 300.
     */
    @Override
    public synchronized void onDownloadFinished(CompDownloadInfo downloadInfo,
                                                boolean isDowngrade,
                                                boolean isDiff,
                                                String diffType) {
        if (TextUtils.isEmpty(downloadInfo.remoteInfo.uniqueName)) {
            Logger.error(TAG4, "uniqueName is invalid");
            return;
        }
        long totalCostTime = System.currentTimeMillis();
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, downloadInfo.remoteInfo.uniqueName);
        if (listeners == null || SafeCollections.size(listeners) <= 0) {
            return;
        }
        Iterator<FetchRequestInfo> it = SafeCollections.iterator(listeners);
        while (it.hasNext()) {
            FetchRequestInfo info = it.next();
            if (info == null) continue;
            final Map<String, String> stringMap = ConcurrentMapBuilder.of("eventType", "download_callback_result")
                    .put("compId", CompIdUtils.getCompId(downloadInfo.remoteInfo.uniqueName))
                    .put("isHighPriority", info.downloadImmediately ? "1" : "0")
                    .put("taskPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(info.downloadPriority)))
                    .put("isDowngrade", String.valueOf(isDowngrade))
                    .put("isDiff", String.valueOf(isDiff))
                    .put("compressType", diffType)
                    .put("downloaderJump", String.valueOf(true))
                    .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                    .put("isBackgroud", String.valueOf(foreground.isBackground()))
                    .put("isFirst", String.valueOf(info.isFirstUpdate(downloadInfo.remoteInfo.uniqueName)))
                    .put("isV3Update", String.valueOf(downloadInfo.remoteInfo.isV3Comp))
                    .build();

            final Map<String, String> reportStringData = ConcurrentMapBuilder.of("oldVersion", downloadInfo.localVersion != null ? downloadInfo.localVersion : "")
                    .put("newVersion", downloadInfo.remoteInfo.version != null ? downloadInfo.remoteInfo.version : "")
                    .build();
            final Map<String, Float> reportFloatData = null;
            final Map<String, Long> reportLongData = ConcurrentMapBuilder.of("costTime", totalCostTime - info.startTime)
                    .build();
            ReportUtil.report("manual_update", stringMap, reportStringData, reportFloatData, reportLongData);
            info.downloadEndTime = totalCostTime;
            info.downloadWaitTime = Math.max(0, downloadInfo.downloadTime - downloadInfo.downloadNetTime);
            info.downloadNetTime = downloadInfo.downloadNetTime;
            info.downloadIsJumpSuspend = downloadInfo.downloadIsJumpSuspend;
            info.downloadIsBgSuspend = downloadInfo.downloadIsBgSuspend;
            info.reWritedHost = downloadInfo.reWritedHost;
            info.downgrade = isDowngrade;
            info.stage = "download_callback_result";
        }
    }


    /**
     * Returns true only while at least one waiting request asked for immediate download. A
     * component with no waiting requests returns false.
     */
    @Override
    public synchronized boolean isComponentAvailable(String componentName) {
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, componentName);
        if (listeners == null || SafeCollections.size(listeners) <= 0) {
            return false;
        }
        Iterator<FetchRequestInfo> it = SafeCollections.iterator(listeners);
        while (it.hasNext()) {
            FetchRequestInfo requestInfo = it.next();
            if (requestInfo != null && requestInfo.downloadImmediately) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the immediacy flag and priority of every waiting request for the component. Later
     * reports and getComponentVersion see the new values.
     */
    @Override
    public synchronized void onComponentUpdated(String compKey, boolean needDownload) {
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, compKey);
        if (listeners == null || SafeCollections.size(listeners) <= 0) {
            return;
        }
        Iterator<FetchRequestInfo> it = SafeCollections.iterator(listeners);
        while (it.hasNext()) {
            FetchRequestInfo requestInfo = it.next();
            if (requestInfo != null) {
                requestInfo.downloadImmediately = needDownload;
                // 立即下载使用优先级 8，否则为 2
                requestInfo.downloadPriority = needDownload ? 8 : 2;
            }
        }

        Logger.debug(TAG4, "set download immediately success, compKey is %s, immediateDownload is %b", compKey,
                needDownload);
    }

    /**
     * Returns a priority, not a version: 2 when nothing is waiting, 8 as soon as a request with 8
     * is seen, otherwise the highest priority found, never below 2. Example: [1,5] gives 5, and
     * [3,8,9] gives 8 because the loop stops at 8.
     */
    @Override
    public synchronized int getComponentVersion(String compKey) {
        List<FetchRequestInfo> listeners = SafeCollections.get(compListeners, compKey);
        if (listeners == null || SafeCollections.size(listeners) <= 0) {
            return 2;
        }
        int result = 2;
        Iterator<FetchRequestInfo> it = SafeCollections.iterator(listeners);
        while (it.hasNext()) {
            FetchRequestInfo requestInfo = it.next();
            if (requestInfo != null && requestInfo.downloadPriority == 8) {
                result = 8;
                break;
            }
            if (requestInfo != null) {
                result = Math.max(requestInfo.downloadPriority, result);
            }
        }
        return result;
    }
}
