/*
 * Implements VitaClient by sending fetch and query requests to a separate IPC process, or by
 * calling MetaInfoDataCenter directly when running inside that process or when it is not running.
 * Callbacks waiting on IPC are kept in two lists, so that when the service connection drops each
 * gets code -2 and the data center is reset. Both paths end in handleFetchResult or
 * handleQueryResult, which prepare V3 component info, run a CDN check where needed and report code
 * 0 with a freshly built response.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cc.suitalk.ipcinvoker.k_2;
import cc.suitalk.ipcinvoker.o;

import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn.CDNCheckHelper;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCAsyncMetaInfoFetchDelegate;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCAsyncMetaInfoQueryDelegate;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCFetchReq;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCFetchResp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCQueryReq;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCQueryResp;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponent;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PushPullVitaClient implements VitaClient {

    private static final String LOG_TAG = "Vita.PullPush.PushPullVitaClient";

    /**
     * Millisecond value passed to every IPC fetch and query call.
     */
    private static final int TIMEOUT_MS = 500;

    private static final String IPC_PROCESS_NAME = PddActivityThread.currentPackageName() + ":titan";
    /**
     * Callbacks whose IPC call is still pending; each list is guarded by synchronizing on itself.
     * Entries are added just before an IPC call and removed when its response arrives.
     */
    private final List<VitaClient.Callback2<FetchResp>> fetchCallbacks = new ArrayList<>();
    private final List<VitaClient.Callback2<QueryResp>> queryCallbacks = new ArrayList<>();
    /**
     * Guarded by the instance lock of ensureIpcConnected; once it is true the connection listener
     * is not registered again.
     */
    private boolean ipcConnected = false;

    /**
     * Called at the start of every fetch and query; registers the connection listener at most once
     * per instance, before the IPC or direct path is chosen.
     */
    private synchronized void ensureIpcConnected() {
        if (ipcConnected) {
            return;
        }

        k_2.a(IPC_PROCESS_NAME, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger2.info(LOG_TAG, "onServiceConnected %s", name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger2.info(LOG_TAG, "onServiceDisconnected %s", name);
                // fail every pending ipc callback, since the remote process is gone
                synchronized (fetchCallbacks) {
                    Iterator iterator = SafeCollections.iterator(fetchCallbacks);
                    while (iterator.hasNext()) {
                        ((VitaClient.Callback2) iterator.next()).onCallback(-2, null);
                        iterator.remove();
                    }
                }

                synchronized (queryCallbacks) {
                    Iterator iterator = SafeCollections.iterator(queryCallbacks);
                    while (iterator.hasNext()) {
                        ((VitaClient.Callback2) iterator.next()).onCallback(-2, null);
                        iterator.remove();
                    }
                }

                // The reset runs on a shared background handler when the A/B switch asks for it,
                // otherwise on the thread delivering the disconnect.
                if (AbTestUtils.isRefreshInSubThread()) {
                    HandlerBuilder.shareHandler(ThreadBiz.BS).post("PushPullVitaClient#refreshInSubThread", () -> {
                        MetaInfoDataCenter.getInstance().reset();
                    });
                } else {
                    MetaInfoDataCenter.getInstance().reset();
                }
            }
        });

        // Set only after registration returns, so a registration call that throws leaves the flag
        // false and the next request tries again.
        ipcConnected = true;
    }

    @Override
    public void fetch(FetchReq fetchReq, Callback2<FetchResp> callback2) {
        ensureIpcConnected();
        // The direct path is taken in the IPC process itself and whenever that process is not
        // running; the data center's result code is ignored and only its FetchResp is passed on.
        if (ProcessUtils2.isTitanProcess() || !ProcessUtil.isProcessRunning(PddActivityThread.getApplication(), IPC_PROCESS_NAME)) {
            Logger2.info(LOG_TAG, "metaComp is invalid, do query instead");
            MetaInfoDataCenter.getInstance().fetchComponents(fetchReq, (code, fetchResp) -> handleFetchResult(fetchReq, fetchResp, callback2));
        } else {
            // Registered before the call, so a disconnect while it is pending fails this callback
            // with -2.
            synchronized (fetchCallbacks) {
                fetchCallbacks.add(callback2);
            }

            o.a(IPC_PROCESS_NAME)
                    .a(TIMEOUT_MS)
                    .a(IPCAsyncMetaInfoFetchDelegate.class)
                    .a(new IPCFetchResp())
                    .b(new IPCFetchReq(fetchReq))
                    .a(false, ipcResp -> {
                        synchronized (fetchCallbacks) {
                            fetchCallbacks.remove(callback2);
                        }
                        // A null IPC reply is replaced with an empty one so its code can be
                        // logged; a null FetchResp from it makes handleFetchResult report -2.
                        if (ipcResp == null) {
                            ipcResp = new IPCFetchResp();
                        }
                        Logger2.info(LOG_TAG, "ipc fetch finish , code = %s", ipcResp.code);
                        FetchResp fetchResp = ipcResp.getFetchResp();
                        handleFetchResult(fetchReq, fetchResp, callback2);
                    })
                    .a();
        }
    }

    @Override
    public void query(QueryReq queryReq, Callback2<QueryResp> callback2) {
        ensureIpcConnected();
        // Same routing test as fetch, written the other way round: IPC is used only outside that
        // process and only while it is running.
        if (!ProcessUtils2.isTitanProcess() && ProcessUtil.isProcessRunning(PddActivityThread.getApplication(), IPC_PROCESS_NAME)) {
            synchronized (queryCallbacks) {
                queryCallbacks.add(callback2);
            }

            o.a(IPC_PROCESS_NAME)
                    .a(TIMEOUT_MS)
                    .a(IPCAsyncMetaInfoQueryDelegate.class)
                    .b(new IPCQueryReq(queryReq))
                    .a(new IPCQueryResp())
                    .a(false, ipcResp -> {
                        synchronized (queryCallbacks) {
                            queryCallbacks.remove(callback2);
                        }

                        // As in fetch, a null reply becomes an empty IPCQueryResp before its
                        // QueryResp is read.
                        if (ipcResp == null) {
                            ipcResp = new IPCQueryResp();
                        }
                        Logger2.info(LOG_TAG, "ipc query finish , code = %s", ipcResp.code);
                        QueryResp queryResp = ipcResp.getQueryResp();
                        handleQueryResult(queryReq, queryResp, callback2);
                    })
                    .a();
        } else {
            Logger2.info(LOG_TAG, "metaComp is invalid, do query instead");
            // Inside titan, or when titan is not running, the data center is queried directly; its
            // code is ignored here too.
            MetaInfoDataCenter.getInstance().queryComponents(queryReq, (code, metaComp) -> handleQueryResult(queryReq, metaComp, callback2));
        }
    }

    /**
     * Turns a fetch result into the callback's answer. A null response gives -2. A response
     * flagged as a V3 fetch is passed on with code 0 and a delay of 1000, whatever its contents.
     * Otherwise each latest component is marked flatSo when VitaUtils.isV64OrV7aPackage accepts
     * its name and gets its V3 info assembled, and the list goes through CDNCheckHelper; the
     * checked list is reported with code 0 in a new FetchResp, so the CDN check's own code is only
     * logged.
     */
    private void handleFetchResult(FetchReq fetchReq, FetchResp fetchResp, Callback2<FetchResp> callback2) {
        if (fetchResp == null) {
            callback2.onCallback(-2, null);
            return;
        }

        if (fetchResp.isV3Fetch()) {
            fetchResp.setDelayTime(1000);
            fetchResp.setHelpMsg("update from v3 fetch");
            callback2.onCallback(0, fetchResp);
            return;
        }

        List<RemoteComponentInfo> latestComponents = fetchResp.getLatestComponents();
        Iterator iterator = SafeCollections.iterator(latestComponents);
        while (iterator.hasNext()) {
            RemoteComponentInfo componentInfo = (RemoteComponentInfo) iterator.next();
            if (VitaUtils.isV64OrV7aPackage(componentInfo.uniqueName)) {
                componentInfo.flatSo = true;
            }
            componentInfo.assembleV3Info();
        }
        CDNCheckHelper.checkComponents(latestComponents, false, (code, componentInfos) -> {
            Logger2.info(LOG_TAG, "finish cdn check, code %s", code);

            FetchResp localFetchResp = new FetchResp();
            localFetchResp.setLatestComponents(componentInfos);
            localFetchResp.setDelayTime(1000);
            localFetchResp.setHelpMsg("update from local meta info");
            callback2.onCallback(0, localFetchResp);
        });

    }

    /**
     * Filters the query results in place through the iterator. Non-V3 components are removed. A V3
     * component that already has a local index component is also removed, but if its releaseStatus
     * is 2 and isNewerThan accepts its version against the local one, it first becomes an
     * OfflineIndexComponentInfo. Only V3 components with no local index entry remain for the CDN
     * check. For example, [x not V3, y V3 with status 2 and newer than its local copy, z V3 with
     * no local copy] gives indices [y] and CDN-checks [z].
     */
    private void handleQueryResult(QueryReq queryReq, QueryResp queryResp, Callback2<QueryResp> callback2) {
        List<RemoteComponentInfo> remoteComps = queryResp.getLatestComponents();
        List<OfflineIndexComponentInfo> indexComponentInfos = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(remoteComps);
        while (iterator.hasNext()) {
            RemoteComponentInfo remoteComponentInfo = (RemoteComponentInfo) iterator.next();
            if (V3CompUtils.isV3Comp(remoteComponentInfo.uniqueName)) {
                if (VitaUtils.isV64OrV7aPackage(remoteComponentInfo.uniqueName)) {
                    remoteComponentInfo.flatSo = true;
                }
                remoteComponentInfo.assembleV3Info();
                IndexComponent local = VitaContext.getModuleProvider().getIndexComponentManager().getIndexComponent(remoteComponentInfo.uniqueName);
                if (local != null) {
                    //local exists
                    if (remoteComponentInfo.releaseStatus == 2 && VersionUtils2.isNewerThan(remoteComponentInfo.version, local.getVersion())) {
                        OfflineIndexComponentInfo offlineIndexComponentInfo = OfflineIndexComponentInfo.fromV3RemoteComp(remoteComponentInfo);
                        indexComponentInfos.add(offlineIndexComponentInfo);
                    }
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }
        // The new QueryResp carries the indices collected above, the original abandon list and the
        // CDN-checked components; code 0 is reported whatever the check's code is.
        CDNCheckHelper.checkComponents(remoteComps, true, (code, componentInfos) -> {
            Logger2.info(LOG_TAG, "finish cdn check, code %s", code);

            QueryResp localQueryResp = new QueryResp();
            localQueryResp.setIndices(indexComponentInfos);
            localQueryResp.setAbandonList(queryResp.getAbandonList());
            localQueryResp.setLatestComponents(componentInfos);
            localQueryResp.setHelpMsg("update from local meta info");
            callback2.onCallback(0, localQueryResp);
        });

    }
}
