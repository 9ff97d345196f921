/*
 * Answers component query and fetch requests from a process-wide cache of component meta info. It
 * refreshes that cache from the server when needed and patches it from push messages.
 * queryComponents and fetchComponents first test the stored MetaInfoModel with isMetaInfoValid and
 * answer at once when it is fresh; otherwise they queue a consumer with pullMetaInfo, which keeps
 * a single pull request in flight, and onPullFinished applies the result to the store before
 * running every queued consumer. Those consumers turn the updated model into RemoteComponentInfo
 * lists through buildRemoteComponents, diffComponents and collectAbandoned. Titan pushes reach
 * handlePush, whose user_seq check chooses between applying the push, pulling again or ignoring
 * it, and every method that reads or changes the store, the pulling flag or the waiter list is
 * synchronized on the singleton.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.support.v4.util.Consumer;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.callback.Callback;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.CompMetaInfoResultReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PullRequestReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushResultReporter;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaEnvUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.vita.patch.md5.PatchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import xmg.mobilebase.net.request.body.RequestBodyFactory;

/**
 * {@link VitaManager} 获取组件信息的入口
 * 内部维护了一个 {@link CompMetaStore} 作为组件信息的数据缓存
 *
 * 1. {@link #queryComponents(QueryReq, Callback)} 当需要查询最新组件信息时需要调用这里，
 *                                                 会在回调中返回需要更新的组件信息，
 *                                                 以及本地已有的需要废弃的组件
 *
 * 3. {@link #fetchComponents(FetchReq, Callback)} 当需要获取组件下载信息时需要调用这里，
 *                                                 会在回调中返回最新的组件信息
 *
 * Note：当调用这些接口时，内部会判断本地存储的数据是否有效。如果有效则直接回调，否则会先请求服务端拉取组件信息。
 *
 * 2. {@link #getAllMetaInfo()} 获取所有本地的组件信息
 */
public class MetaInfoDataCenter {
    private static final String TAG = "Vita.PullPush.MetaInfoDataCenter";

    /**
     * True from the moment pullMetaInfo sends a request until onPullFinished runs, so callers
     * arriving in between only add to callbacks and share that one request's result.
     */
    private volatile boolean pulling = false;
    /**
     * Consumers waiting for the current pull; onPullFinished runs each with the error code in list
     * order and then empties the list.
     */
    private final List<Consumer<Integer>> callbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile MetaInfoDataCenter instance = null;

    /**
     * Holds the current MetaInfoModel that every query path reads; changed through applyPull and
     * applyPush, and swapped for a new store by reset.
     */
    private CompMetaStore store;

    private MetaInfoDataCenter() {
        this.store = new CompMetaStore();
    }

    public static MetaInfoDataCenter getInstance() {
        // The unlocked check skips the monitor once the instance exists; the second check inside
        // the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (MetaInfoDataCenter.class) {
                if (instance == null) {
                    instance = new MetaInfoDataCenter();
                }
            }
        }
        return instance;
    }

    /**
     * Drops all cached meta info by swapping in a new store; a pull already in flight keeps its
     * queued callbacks and still applies its response, now to the new store, when it finishes.
     */
    public synchronized void reset() {
        this.store = new CompMetaStore();
    }

    /**
     * The callback runs synchronously when the cache is valid, and otherwise after the shared pull
     * finishes (also synchronously if no pull URL could be built).
     */
    public synchronized void queryComponents(final QueryReq queryReq, Callback<QueryResp> callback) {
        MetaInfoModel localModel = store.getCurrentMetaInfoModel();
        if (isMetaInfoValid(localModel)) {
            // Report本地查询「命中」
            CompMetaInfoResultReporter.reportCompMetaInfoResults(queryReq.getComponents(), true, localModel.getAutoUpgradeList());

            Logger2.info(TAG, "metaInfo is valid, callback immediately");
            QueryResp resp = new QueryResp();
            List<RemoteComponentInfo> latestComponents = buildRemoteComponents(localModel.getAutoUpgradeList());
            // diffComponents keeps only entries newer than the caller's current versions, and
            // collectAbandoned narrows the abandon list to names the caller passed in.
            resp.setLatestComponents(diffComponents(queryReq.getComponents(), latestComponents));
            resp.setAbandonList(collectAbandoned(queryReq.getComponents(), localModel.getAbandonList()));
            callback.onCallback(codeSuccess, resp);
            return;
        }
        // Report「每日联网查询」
        PullRequestReporter.reportDailyPull();
        // The consumer ignores errorCode and reads whatever model the store holds afterward, so
        // after a failed pull an older stored model still yields codeSuccess, and
        // codeRequestFailed comes only when the store has no model.
        pullMetaInfo((errorCode) -> {
            QueryResp resp = new QueryResp();
            MetaInfoModel latestModel = store.getCurrentMetaInfoModel();
            if (latestModel != null) {
                // Report「联网查询」命中
                CompMetaInfoResultReporter.reportCompMetaInfoResults(queryReq.getComponents(), true,
                        latestModel.getAutoUpgradeList());

                List<RemoteComponentInfo> latestComponents = buildRemoteComponents(latestModel.getAutoUpgradeList());
                resp.setLatestComponents(diffComponents(queryReq.getComponents(), latestComponents));
                diffComponents(queryReq.getComponents(), resp.getLatestComponents());
                resp.setAbandonList(collectAbandoned(queryReq.getComponents(), latestModel.getAbandonList()));
                callback.onCallback(codeSuccess, resp);
            } else {
                Logger2.info(TAG, "get query result with null latestModel");
                callback.onCallback(codeRequestFailed, resp);
            }
        });
    }

    /**
     * The local cache answers only when it is valid and has a valid entry for each requested
     * component; otherwise the remote fetcher or a pull produces the answer.
     */
    public synchronized void fetchComponents(FetchReq fetchReq, Callback<FetchResp> callback) {
        MetaInfoModel localModel = store.getCurrentMetaInfoModel();
        List<UpdateComp> requestList = fetchReq.getComponents();
        if (isMetaInfoValid(localModel)) {
            List<V3RespCompInfo> downloadList = localModel.getValidCompInfos(requestList);

            // Only counts are compared: with three requested components, three valid entries
            // answer locally, while two fall through to the network path below.
            if (SafeCollections.sizeOf(downloadList) == SafeCollections.sizeOf(requestList)) {
                // Report本地查询「命中」
                CompMetaInfoResultReporter.reportCompMetaInfoResults(requestList, false, downloadList);

                Logger2.info(TAG, "metaInfo is valid, callback immediately");
                FetchResp resp = new FetchResp();
                List<RemoteComponentInfo> latestComponents = buildRemoteComponents(downloadList);
                resp.setLatestComponents(diffComponents(fetchReq.getComponents(), latestComponents));
                callback.onCallback(codeSuccess, resp);
                return;
            }

            // Report「本地查询」未命中
            PullRequestReporter.reportMissLocalPull();
            Logger2.info(TAG, "download list is not equal fetch list, do pull again");
        } else {
            // Report「每日联网查询」
            PullRequestReporter.reportDailyPull();
        }

        // 开关打开时交给 componentFetcher 处理
        if (AbTestManager.getBoolean("vita_v3_fetch_enable_6980", false)) {
            VitaContext.getModuleProvider().getRemoteFetcher().fetch(fetchReq, callback);
            return;
        }

        // As in queryComponents, any non-null model after the pull counts as success, and
        // getValidCompInfos is evaluated again against the original request list.
        pullMetaInfo((errorCode) -> {
            FetchResp resp = new FetchResp();
            MetaInfoModel latestModel = store.getCurrentMetaInfoModel();
            if (latestModel != null) {
                // Report「联网查询」命中
                CompMetaInfoResultReporter.reportCompMetaInfoResults(
                        fetchReq.getComponents(), false, latestModel.getValidCompInfos(requestList));

                List<RemoteComponentInfo> latestComponents = buildRemoteComponents(latestModel.getValidCompInfos(requestList));
                resp.setLatestComponents(diffComponents(fetchReq.getComponents(), latestComponents));
                callback.onCallback(codeSuccess, resp);
            } else {
                Logger2.info(TAG, "get fetch result with null latestModel");
                callback.onCallback(codeRequestFailed, resp);
            }
        });
    }

    /**
     * 拿到本地所有组件信息对应的请求列表，用于 pull 请求的 components 字段
     *
     * @return 本地所有组件信息，本地无数据时返回空列表
     */
    public synchronized List<V3RequestCompInfo> getAllMetaInfo() {
        // A fresh list on each call, built from the stored components with their release records;
        // empty when no model has been stored yet.
        List<V3RequestCompInfo> emptyValue = new ArrayList<>();
        MetaInfoModel currentModel = store.getCurrentMetaInfoModel();
        if (currentModel != null) {
            emptyValue = V3RequestCompInfo.fromV3CompInfo(currentModel.getAllCompList());
        }
        return emptyValue;
    }

    /**
     * Runs on the thread that completes the request, or synchronously from pullMetaInfo when no
     * URL could be built. The store is updated before any waiter runs because each waiter reads
     * the store for its answer.
     */
    synchronized private void onPullFinished(int errorCode, PullResp pullResp) {
        Logger2.info(TAG, "onPullCallback, code %s", errorCode);
        if (pullResp != null) {
            // 先更新本地数据
            store.applyPull(pullResp);
        }
        // Waiters run while this instance is locked, so a waiter that calls back into a
        // synchronized method here re-enters the monitor on the same thread.
        Iterator<Consumer<Integer>> iterator = SafeCollections.iteratorOf(callbacks);
        while (iterator.hasNext()) {
            iterator.next().accept(errorCode);
        }
        // Once the list is empty and pulling is false, the next pullMetaInfo call sends a fresh
        // request.
        callbacks.clear();
        pulling = false;
    }

    /**
     * 该方法的作用有两个：
     * <ol>
     *     <li> 过滤掉 version 为「0.0.0」或 buildNumber 为「0」的组件 </li>
     *     <li> 根据已有组件跟最新的组件信息做对比，本地版本已不低于最新版本的直接在这里过滤掉，只返回给业务真正需要更新的组件信息 </li>
     * </ol>
     *
     *
     * @param localComps  本地已有的组件
     * @param remoteComps 服务端最新的组件
     * @return 需要返回给业务更新的组件
     */
    private List<RemoteComponentInfo> diffComponents(List<UpdateComp> localComps, List<RemoteComponentInfo> remoteComps) {
        List<RemoteComponentInfo> componentInfos = new ArrayList<>();

        Iterator<RemoteComponentInfo> remoteIterator = SafeCollections.iteratorOf(remoteComps);
        while (remoteIterator.hasNext()) {
            RemoteComponentInfo remoteComp = remoteIterator.next();
            if (TextUtils.equals(remoteComp.version, "0.0.0") || TextUtils.equals(remoteComp.buildNumber, "0")) {
                continue;
            }
            // Added first and removed again on a match, which leaves the surviving entries in
            // remote order.
            componentInfos.add(remoteComp);
            Iterator<UpdateComp> localIterator = SafeCollections.iteratorOf(localComps);
            while (localIterator.hasNext()) {
                UpdateComp localComp = localIterator.next();
                if (TextUtils.equals(localComp.name, remoteComp.uniqueName)
                        && VersionUtils2.isAtLeastVersion(localComp.currentVersion, remoteComp.version)) {
                    // 本地版本已是最新，无需更新
                    componentInfos.remove(remoteComp);
                    break;
                }
            }
        }
        return componentInfos;
    }

    /**
     * 只返回本地已有的 abandonCompNames
     */
    private List<String> collectAbandoned(List<UpdateComp> localComps, List<String> abandonCompNames) {
       // Output follows the order of abandonCompNames, and a name the caller did not pass is
       // dropped: abandon [x, y] with local [y] gives [y].
       List<String> abandonLocalCompNames = new ArrayList<>();
       Iterator<String> abandonIterator = SafeCollections.iteratorOf(abandonCompNames);
       while (abandonIterator.hasNext()) {
           String abandonCompName = abandonIterator.next();
           Iterator<UpdateComp> localIterator = SafeCollections.iteratorOf(localComps);
           while (localIterator.hasNext()) {
               if (TextUtils.equals(localIterator.next().name, abandonCompName)) {
                   abandonLocalCompNames.add(abandonCompName);
                   break;
               }
           }
       }
       return abandonLocalCompNames;
    }

    /**
     * 根据 {@link V3RespCompInfo} 列表构造出供业务方使用的灰度与非灰度 {@link RemoteComponentInfo}
     *
     * @param allComps 全量的组件信息
     * @return 生成的供业务方使用的组件信息
     */
    private List<RemoteComponentInfo> buildRemoteComponents(List<V3RespCompInfo> allComps) {
        // Each input yields zero, one or two entries, gray before release, and a null build is
        // skipped.
        List<RemoteComponentInfo> componentInfoList = new ArrayList<>();
        Iterator<V3RespCompInfo> iterator = SafeCollections.iteratorOf(allComps);
        while (iterator.hasNext()) {
            V3RespCompInfo compInfo = iterator.next();
            V3RemoteComponentInfo remoteCompGray = compInfo.buildGrayCompInfo();
            V3RemoteComponentInfo remoteCompRelease = compInfo.buildReleaseCompInfo();
            if (remoteCompGray != null) {
                componentInfoList.add(remoteCompGray);
            }

            if (remoteCompRelease != null) {
                componentInfoList.add(remoteCompRelease);
            }
        }

        return componentInfoList;
    }

    /**
     * Valid means a non-zero user_seq and a pull within the validity period, which is multiplied
     * into milliseconds as minutes: a period of 30 allows 30 × 60 × 1000 = 1,800,000 ms since
     * lastPullTime.
     */
    private boolean isMetaInfoValid(final MetaInfoModel model) {
        if (model == null) {
            Logger2.info(TAG, "empty model");
            return false;
        }
        long userSeq = model.getUserSeq();
        long lastPullTime = model.getLastPullTime();
        boolean isNotExpire = System.currentTimeMillis() - lastPullTime <= V3CompUtils.getV3PullPeriodOfValidity() * 60L * 1000L;
        boolean isValid = userSeq != 0 && isNotExpire;
        if (isValid) {
            return true;
        }
        Logger2.info(TAG, "meta info is invalid, userSeq : %s, NotExpire = %s", userSeq, isNotExpire);
        return false;
    }

    /*
      user_seq 用于 push 数据的校验：
      如果 push 的 user_seq = 本地 user_seq + 1，则认为该 push 数据合法，可以进行更新；
      如果 push 的 user_seq > 本地 user_seq + 1，则认为本地数据落后，会重新 pull 一次获取该用户最新数据；
      其余情况直接忽略该 push 数据
     */
    synchronized private void handlePush(final PushResp pushResp) {
        MetaInfoModel localModel = store.getCurrentMetaInfoModel();
        // Without a model there is no seq to compare, so the push is not applied and a pull with
        // an empty waiter is started instead.
        if (localModel == null) {
            Logger2.info(TAG, "local has no metaInfoModel");
            // 主动调用一次 pull，更新 seq
            pullMetaInfo((errorCode) -> {
            });
            return;
        }

        long localPullModelSeq = localModel.getUserSeq();
        long pushUserSeq = pushResp.getUserSeq();

        // With local seq 5, a push with seq 6 is applied, seq 8 triggers a fresh pull, and seq 5
        // or lower is dropped.
        if ((localPullModelSeq + 1) == pushUserSeq) {
            // push user_seq is valid
            Logger2.info(TAG, "push user_seq is Valid");
            store.applyPush(pushResp);
        } else if ((localPullModelSeq + 1) < pushUserSeq) {
            // push user_seq is too new
            // Report「push失败，发起主动联网查询」
            Logger2.info(TAG, "too new. local user_seq : %s, pushUserSeq : %s", localPullModelSeq, pushUserSeq);
            PullRequestReporter.reportPushExceptionPull();
            PushResultReporter.reportPushUpdateFailure(localPullModelSeq, pushUserSeq);
            pullMetaInfo((errorCode) -> Logger2.info(TAG, "push failed and do pull, errorCode : %s", errorCode));
        } else {
            // push user_seq is outdated
            Logger2.info(TAG, "ignore, local user_seq : %s, pushUserSeq : %s", localPullModelSeq, pushUserSeq);
        }
    }

    // 先加入 callback 再判断当前是否正在 pull
    private synchronized void pullMetaInfo(Consumer<Integer> callback) {
        // The waiter is queued even when a request is already in flight, so concurrent callers
        // share one request and are all answered when it finishes.
        callbacks.add(callback);
        if (pulling) {
            return;
        }
        pulling = true;

        Logger2.info(TAG, "do pull");
        HttpUrl httpUrl = getPullUrl();
        // HttpUrl.parse returns null when host plus path is not a valid http or https URL; the
        // waiters are then finished right away with codeNoUrl.
        if (httpUrl == null) {
            onPullFinished(codeNoUrl, null);
            return;
        }
        RequestBody body = RequestBodyFactory.Builder.create()
                .add("security_level", VitaContext.getVitaCipher().getCipherMode())
                .add("security_version", VitaContext.getVitaCipher().getCipherVersion())
                .add("virtual_versions", VitaContext.getModuleProvider().getVirtualVersionStore().getVirtualVersionMap())
                .add("components", MetaInfoDataCenter.getInstance().getAllMetaInfo())
                .add("env", VitaEnvUtils.getEnvType())
                .add("accept_diff_types", PatchUtils.createDefaultList())
                .build();

        QuickCall.ofBusiness(httpUrl.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(body).build().enqueue(new QuickCall.Callback<PullResp>() {

            @Override
            public void onResponse(Response<PullResp> response) {
                // A successful response with a parsed body is applied; a successful response with
                // no body maps to codeEmptyResp; a null or unsuccessful response and an
                // IOException both map to codeRequestFailed.
                if (response != null && response.isSuccessful()) {
                    PullResp pullModel = response.body();
                    if (pullModel == null) {
                        onPullFinished(codeEmptyResp, null);
                        return;
                    }
                    Logger2.info(TAG, "query success, helpMsg: %s", pullModel.getHelpMsg());
                    onPullFinished(codeSuccess, pullModel);
                    return;
                }
                onPullFinished(codeRequestFailed, null);
            }

            @Override
            public void onFailure(IOException e) {
                onPullFinished(codeRequestFailed, null);
            }
        });
    }

    /**
     * Codes handed to pull waiters; query and fetch callbacks issued from this class receive only
     * codeSuccess or codeRequestFailed.
     */
    public static final int codeSuccess = 0;
    public static final int codeNoUrl = -1;
    public static final int codeEmptyResp = -2;
    public static final int codeRequestFailed = -3;
    public static final int codeOther = -4;

    private HttpUrl getPullUrl() {
        String host = VitaContext.getVitaProvider().providerHost();
        return HttpUrl.parse(host + "/api/one-gateway-client/zone/v1/component/pull");
    }

    /**
     * handleMessage returns false for a null message or another bizType, and true for every
     * matching one, whether or not the push was applied.
     */
    @TitanHandler(biztypes = VitaPullPushTitanPushHandler.bizType, pushMsgReceiveProc = {}, pushProcBackUp = true)
    public static class VitaPullPushTitanPushHandler implements ITitanPushHandler {
        // Titan pull-push bizType
        static final int bizType = 10125;

        @Override
        public boolean handleMessage(TitanPushMessage titanPushMessage) {
            if (titanPushMessage == null || titanPushMessage.bizType != bizType) {
                return false;
            }
            // Pushes are only parsed when the query or fetch pull-push switch is on.
            if (AbTestUtils.isPullPushQueryEnabled() || AbTestUtils.isPullPushFetchEnabled()) {
                // 触发 VitaManager 实例的获取
                VitaManager.get();
                PushResp pushResp = JSONFormatUtils.fromJson(titanPushMessage.msgBody, PushResp.class);
                Logger2.info(TAG, "received titan push from v3 component");
                // A null parse result, or a user_env that differs from the current environment
                // string, means the push is dropped without touching the store.
                if (pushResp != null && TextUtils.equals(pushResp.getEnv(), VitaEnvUtils.getEnvString())) {
                    MetaInfoDataCenter.getInstance().handlePush(pushResp);
                }
            }
            return true;
        }
    }

}
