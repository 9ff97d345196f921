/*
 * Routes Vita fetch and query requests between a pull-push client and a default client. fetch
 * sends the whole request to the pull-push client only when its switch is on and supportsPullPush
 * accepts the keys, and it retries on the default client when the result code is non-zero. query,
 * when its switch is on, sends the full request to the default client and a v3-only copy built by
 * toV3QueryRequest to the pull-push client. Each answer is stored in its own AtomicReference under
 * one shared lock. mergeResp combines the two answers into one QueryResp once both are present, or
 * after 30 seconds with empty responses filling any gap.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 指定某些组件走 PushPull 的请求。
 */
public class VitaClientWrapper implements VitaClient {
    private static final String TAG = "Vita.PullPush.VitaClientWrapper";

    /**
     * Gets every fetch whose component keys all qualify, and the v3-only half of every query when
     * the query switch is on.
     */
    private final VitaClient pullPushClient;
    /**
     * Gets every fetch the pull-push path does not take, each fetch retried after a pull-push
     * failure, and the full, unfiltered query request.
     */
    private final VitaClient defaultClient;

    public VitaClientWrapper(VitaClient pullPushClient, VitaClient defaultClient) {
        this.pullPushClient = pullPushClient;
        this.defaultClient = defaultClient;
    }

    /**
     * The caller's callback is reached by one path only. It gets the pull-push result when the
     * code is 0, and otherwise whatever the default client returns for the same request. For
     * example, keys [a, b] where b is not a v3 component go straight to the default client, unless
     * the all-components switch is on.
     */
    @Override
    public void fetch(FetchReq req, Callback2<FetchResp> callback) {
        // 仅当全部组件都支持时才走 v3 请求流程
        if (AbTestUtils.isPullPushFetchEnabled() && supportsPullPush(req.getComponentKeys())) {
            Logger2.info(TAG, "use pull push combination to fetch %s", Arrays.toString(req.getComponentKeys().toArray()));
            pullPushClient.fetch(req, (code, fetchResp) -> {
                if (code == 0) {
                    callback.onCallback(code, fetchResp);
                } else {
                    // pull-push fetch request failed , try default way
                    Logger2.info(TAG, "pull push fetch error : %s, do defaultVitaClient fetch instead", code);
                    // The retry passes the same req object. This means a failed pull-push attempt
                    // costs a second round trip before the caller hears anything.
                    defaultClient.fetch(req, callback);
                }
            });
        } else {
            // 默认Fetch 请求
            defaultClient.fetch(req, callback);
        }
    }

    /**
     * When the switch is on, the caller gets one merged answer instead of two. Whichever side
     * answers second triggers the merge. If neither callback completes the merge within 30 seconds
     * of uptime, the posted task forces one.
     */
    @Override
    public void query(QueryReq req, Callback2<QueryResp> callback) {
        if (AbTestUtils.isPullPushQueryEnabled()) {
            // 同时发起 query 调用，并把结果合并起来。
            AtomicReference<QueryResp> defaultQuery = new AtomicReference<>();
            AtomicReference<QueryResp> pushPullQuery = new AtomicReference<>();
            AtomicBoolean result = new AtomicBoolean(false);
            Lock lock = new ReentrantLock();

            Callback2<QueryResp> pullPushCallback = (code, queryResp) -> {
                lock.lock();
                Logger2.info(TAG, "receive pull push queryResp, code : %s", code);
                // A null response is stored as an empty QueryResp, so a non-null reference always
                // means "this side has answered". A failed side, whatever its code, therefore
                // still counts as complete.
                pushPullQuery.set(queryResp != null? queryResp: new QueryResp());

                // Only the second side to arrive finds both references set. Then tryMergeResp
                // calls back, and this branch cancels the pending timeout task that was posted
                // with result as its token.
                if (!result.get() && tryMergeResp(pushPullQuery, defaultQuery, callback)) {
                result.compareAndSet(false, true);
                HandlerBuilder.shareHandler(ThreadBiz.BS).removeCallbacksAndMessages(result);
            }
            lock.unlock();
            };

            Callback2<QueryResp> defaultCallback = (code, queryResp) -> {
                lock.lock();
                Logger2.info(TAG, "receive default queryResp, code : %s", code);

                // This mirrors the pull-push callback. The two callbacks may run in either order,
                // and may run on different threads.
                defaultQuery.set(queryResp != null? queryResp: new QueryResp());
                if (!result.get() && tryMergeResp(pushPullQuery, defaultQuery, callback)) {
                result.compareAndSet(false, true);
                HandlerBuilder.shareHandler(ThreadBiz.BS).removeCallbacksAndMessages(result);
            }
            lock.unlock();
            };

            // Both requests are issued before the timeout is posted. Either callback may fire
            // first, possibly even before the timeout task exists.
            defaultClient.query(req, defaultCallback);
            pullPushClient.query(toV3QueryRequest(req), pullPushCallback);

            // This is a fallback after 30000 ms. With force set, mergeResp treats a missing side
            // as an empty response and always calls back. For example, if only the default side
            // answered, the caller gets its components, indices and abandon list, and the help
            // message of an empty response.
            HandlerBuilder.shareHandler(ThreadBiz.BS).postAtTime("VitaClientWrapper#query", new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    if (!result.get()) {
                        if (mergeResp(pushPullQuery, defaultQuery, callback, true)) {
                            Logger2.info(TAG, "query overtime, force callback");
                            result.compareAndSet(false, true);
                        }
                    }

                    lock.unlock();
                }
            }, result, SystemClock.uptimeMillis() + 30000L);
        } else {
            defaultClient.query(req, callback);
        }
    }

    // 查询合并
    private boolean tryMergeResp(AtomicReference<QueryResp> v3RespRef, AtomicReference<QueryResp> defaultRespRef,
                                 Callback2<QueryResp> callback) {
        return mergeResp(v3RespRef, defaultRespRef, callback, false);
    }

    /**
     * Without force, this returns false and does nothing while either side is missing. When it
     * merges, it first clears both references, so a repeated unforced call returns false. The
     * callback always gets code 0, even if one side had failed.
     */
    private boolean mergeResp(AtomicReference<QueryResp> v3RespRef, AtomicReference<QueryResp> defaultRespRef,
                           Callback2<QueryResp> callback, boolean forceCallback) {
        Logger2.info(TAG, "try to merge resp");
        QueryResp result = new QueryResp();
        QueryResp default_ = defaultRespRef.get();
        QueryResp v3 = v3RespRef.get();

        if (forceCallback) {
            default_ = default_ != null ? default_: new QueryResp();
            v3 = v3 != null ? v3: new QueryResp();
        }

        // whether the query has completed
        if (default_ != null && v3 != null) {
            Logger2.info(TAG, "query complete,  merge resp and callback");
            defaultRespRef.set(null);
            v3RespRef.set(null);
            // 1. 合并废弃列表
            Set<String> set = new HashSet<>(default_.getAbandonList());
            set.addAll(v3.getAbandonList());
            result.setAbandonList(new ArrayList<>(set));

            // 2. 合并最新组件列表
            Map<String, RemoteComponentInfo> componentMap = new HashMap<>();
            Iterator<RemoteComponentInfo> defaultComponents = SafeCollections.iterator(default_.getLatestComponents());
            while (defaultComponents.hasNext()) {
                RemoteComponentInfo info = defaultComponents.next();
                SafeCollections.put(componentMap, info.uniqueName, info);
            }
            // v3 component 可能与 default component 有交集，仅按需使用 v3 组件
            Iterator<RemoteComponentInfo> v3Components = SafeCollections.iterator(v3.getLatestComponents());
            while (v3Components.hasNext()) {
                RemoteComponentInfo info = v3Components.next();
                if (V3CompUtils.isV3Comp(info.uniqueName)) {
                    SafeCollections.put(componentMap, info.uniqueName, info);
                }
            }
            result.setLatestComponents(new ArrayList<>(componentMap.values()));

            // 3. 合并索引组件
            Map<String, OfflineIndexComponentInfo> indexMap = new HashMap<>();
            Iterator<OfflineIndexComponentInfo> defaultIndices = SafeCollections.iterator(default_.getIndices());
            while (defaultIndices.hasNext()) {
                OfflineIndexComponentInfo info = defaultIndices.next();
                SafeCollections.put(indexMap, info.getUniqueName(), info);
            }
            Iterator<OfflineIndexComponentInfo> v3Indices = SafeCollections.iterator(v3.getIndices());
            while (v3Indices.hasNext()) {
                OfflineIndexComponentInfo info = v3Indices.next();
                SafeCollections.put(indexMap, info.getUniqueName(), info);
            }
            result.setIndices(new ArrayList<>(indexMap.values()));
            // The help message comes only from the v3 side.
            result.setHelpMsg(v3.getHelpMsg());
            callback.onCallback(0, result);
            return true;
        }

        return false;
    }

    /**
     * Indices and virtual versions are carried over as the same references. Only components that
     * V3CompUtils accepts are kept. If none qualify, the request is still sent with an empty
     * component list.
     */
    private QueryReq toV3QueryRequest(QueryReq defaultReq) {
        QueryReq result = new QueryReq();
        result.setIndices(defaultReq.getIndices());
        result.setVirtualVersions(defaultReq.getVirtualVersions());

        List<UpdateComp> updateComps = new ArrayList<>();
        // 仅取 v3 组件
        Iterator<UpdateComp> iterator = SafeCollections.iterator(defaultReq.getComponents());
        while (iterator.hasNext()) {
            UpdateComp comp = iterator.next();
            if (V3CompUtils.isV3Comp(comp.name)) {
                updateComps.add(comp);
            }
        }

        result.setComponents(updateComps);
        return result;
    }

    /**
     * Returns true right away when the all-components switch is on. Otherwise it returns true only
     * if every key is a v3 component, so an empty key list also yields true.
     */
    private boolean supportsPullPush(List<String> compKeys) {
        if (AbTestUtils.isClientAllComponentUsePullPush()) {
            return true;
        }
        Iterator<String> iterator = SafeCollections.iterator(compKeys);
        while (iterator.hasNext()) {
            if (!V3CompUtils.isV3Comp(iterator.next())) {
                return false;
            }
        }

        return true;
    }
}
