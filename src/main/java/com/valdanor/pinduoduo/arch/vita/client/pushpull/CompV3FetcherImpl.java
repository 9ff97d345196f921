/*
 * Fetches the latest metadata for a list of requested components from the component-fetch endpoint
 * and reports it through a callback, implementing RemoteFetcher. fetch builds a POST body whose
 * per-component entries come from buildFetchRequestComps, which joins each request with the
 * locally stored basic-info MD5 and virtual version, and hands the parsed response to
 * assembleLatestComponents. That method uses isAlreadyUpToDate to write components the caller
 * already has at a sufficient version back to the LocalComponentRepo, and returns only the rest.
 * Every outcome, success or failure, reaches the callback with the same FetchResp marked as a V3
 * fetch.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.callback.Callback;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fetch2.RemoteFetcher;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaEnvUtils;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;

import xmg.mobilebase.net.request.body.RequestBodyFactory;

public class CompV3FetcherImpl implements RemoteFetcher {
    private static final String LOG_TAG = "Vita.CompV3FetcherImpl";

    /**
     * Appended to the provider host in fetch; the combined string must parse as an HttpUrl or
     * fetch fails with -1.
     */
    private static final String FETCH_PATH = "/api/one-gateway-client/zone/v1/component/fetch";

    /**
     * Supplies the security_level value sent with every request.
     */
    private final VitaCipher vitaCipher;
    /**
     * Read for the stored basic-info MD5 of each requested component, and written with components
     * found already up to date.
     */
    private final LocalComponentRepo localComponentStore;
    /**
     * Read only by buildFetchRequestComps, for the virtual version of each requested component.
     */
    private final VirtualVersionStore md5Store;

    public CompV3FetcherImpl(VitaCipher vitaCipher, LocalComponentRepo localComponentStore, VirtualVersionStore md5Store) {
        this.vitaCipher = vitaCipher;
        this.localComponentStore = localComponentStore;
        this.md5Store = md5Store;
    }

    /**
     * Result codes passed to the callback are -4 when no components are requested, -1 when host
     * plus path does not parse, -3 on an unsuccessful response or an IOException, -2 on an empty
     * body, and 0 with the filtered latest components. The request runs asynchronously, so apart
     * from the two early exits fetch returns before the callback runs.
     */
    @Override
    public void fetch(final FetchReq req, final Callback<FetchResp> callback) {
        final String env = VitaEnvUtils.getEnvType();

        Logger2.info(LOG_TAG, "fetch, req hash: %s, req: %s, env: %s",
                SafeCollections.hashCode(req), req, env);

        final FetchResp fetchResp = new FetchResp();
        // Set before any exit, so every result, failed ones included, carries the V3 flag.
        fetchResp.setV3Fetch(true);

        if (EmptyCheck.isEmpty(req.getComponents())) {
            callback.onCallback(-4, fetchResp);
            return;
        }

        String urlPath = VitaContext.getVitaProvider().providerHost() + FETCH_PATH;
        HttpUrl url = HttpUrl.parse(urlPath);
        if (url == null) {
            callback.onCallback(-1, fetchResp);
            return;
        }

        // The body carries the per-component list, the environment read at the start of fetch, and
        // the cipher mode as security_level.
        final RequestBodyFactory.Builder builder = RequestBodyFactory.Builder.create()
                .add("components", buildFetchRequestComps(req))
                .add("env", env)
                .add("security_level", vitaCipher.getCipherMode());

        // flat_so is added only when the A/B switch is on; otherwise the key is absent rather than
        // false.
        if (AbTestUtils.isV3SoEnabled()) {
            builder.add("flat_so", true);
        }

        QuickCall.ofBusiness(url.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(builder.build())
                .build()
                .enqueue(new QuickCall.Callback<V3FetchResp>() {
                    @Override
                    public void onResponse(Response<V3FetchResp> response) {
                        // A null or unsuccessful response is treated like a network failure and
                        // shares code -3 with onFailure.
                        if (response == null || !response.isSuccessful()) {
                            Logger2.info(LOG_TAG, "fetch, req hash: %s, resp is null or failed!",
                                    SafeCollections.hashCode(req));
                            callback.onCallback(-3, fetchResp);
                            return;
                        }
                        V3FetchResp resp = response.body();

                        Logger2.info(LOG_TAG, "fetch, req hash: %s, resp: %s",
                                SafeCollections.hashCode(req), resp);

                        if (resp == null) {
                            callback.onCallback(-2, fetchResp);
                            return;
                        }
                        // assembleLatestComponents may write up-to-date components into the local
                        // repo before code 0 is reported.
                        fetchResp.setLatestComponents(
                                assembleLatestComponents(req, resp));
                        callback.onCallback(0, fetchResp);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Logger2.error(LOG_TAG, "fetch, req hash: " + SafeCollections.hashCode(req) + " error!", e);
                        callback.onCallback(-3, fetchResp);
                    }
                });
    }

    /**
     * Builds one request entry per non-null requested component, in request order; null entries
     * are skipped and an empty or null list gives an empty result. basicInfoMd5 is null when the
     * component has no local record, and the virtual version is whatever the store returns for
     * that name.
     */
    private List<V3FetchRequestComp> buildFetchRequestComps(FetchReq fetchReq) {
        List<V3FetchRequestComp> requestComps = new ArrayList<>();
        List<UpdateComp> components = fetchReq.getComponents();
        if (EmptyCheck.isEmpty(components)) {
            return requestComps;
        }
        Iterator iterator = SafeCollections.iterator(components);
        while (iterator.hasNext()) {
            UpdateComp component = (UpdateComp) iterator.next();
            if (component == null) {
                continue;
            }

            LocalComponentInfo localComponentInfo = localComponentStore.getLocalComp(component.name);
            String basicInfoMd5 = localComponentInfo != null ? localComponentInfo.basicInfoMd5 : null;
            String virtualVersion = md5Store.getVirtualVersion(component.name);
            requestComps.add(new V3FetchRequestComp(component.name,
                    basicInfoMd5, component.buildNumber, component.currentVersion,
                    virtualVersion, component.flatSoDiff));
        }
        return requestComps;
    }

    /**
     * Marks each non-null remote entry as V3 and assembles its URL info when it reports it needs
     * it, then splits the entries: those isAlreadyUpToDate accepts are converted to
     * LocalComponentInfo and saved in one addAllLocalComps call, and the rest are returned for the
     * caller to update. A null or empty latest list returns an empty list with nothing saved. For
     * example, if the response holds components a and b and only a passes isAlreadyUpToDate, a is
     * saved locally and [b] is returned.
     */
    private List<RemoteComponentInfo> assembleLatestComponents(FetchReq fetchReq, V3FetchResp resp) {
        List<RemoteComponentInfo> latestComponents = new ArrayList<>();
        List<LocalComponentInfo> localComponentInfos = new ArrayList<>();

        List<V3RemoteComponentInfo> componentInfos = resp.getLatest();
        if (componentInfos == null || componentInfos.isEmpty()) {
            return latestComponents;
        }

        Iterator iterator = SafeCollections.iterator(componentInfos);
        while (iterator.hasNext()) {
            V3RemoteComponentInfo componentInfo = (V3RemoteComponentInfo) iterator.next();
            if (componentInfo == null) {
                continue;
            }
            componentInfo.isV3Comp = true;
            if (componentInfo.isNeedAssembleUrl()) {
                componentInfo.assembleV3Info();
            }

            if (isAlreadyUpToDate(fetchReq, componentInfo)) {
                localComponentInfos.add(RemoteComponentInfo.toLocalComponentInfo(componentInfo));
            } else {
                latestComponents.add(componentInfo);
            }
        }

        // The store is written only when at least one component qualified, so no empty write
        // happens.
        if (!localComponentInfos.isEmpty()) {
            Logger2.info(LOG_TAG, "assembleLatestComponents, toUpdateComps: %s",
                    JSONFormatUtils.toJson(localComponentInfos));
            localComponentStore.addAllLocalComps(localComponentInfos);
        }
        return latestComponents;
    }

    /**
     * True when some non-null requested entry has the same name as the remote uniqueName and
     * VersionUtils2.isAtLeastVersion accepts the requested current version against the remote
     * version. The request list is scanned linearly for each remote entry, so the cost grows with
     * requests times results. TextUtils.equals treats two null names as equal.
     */
    private boolean isAlreadyUpToDate(FetchReq fetchReq, V3RemoteComponentInfo componentInfo) {
        List<UpdateComp> components = fetchReq.getComponents();
        if (EmptyCheck.isEmpty(components)) {
            return false;
        }
        Iterator iterator = SafeCollections.iterator(components);
        while (iterator.hasNext()) {
            UpdateComp comp = (UpdateComp) iterator.next();
            if (comp == null) {
                continue;
            }
            if (TextUtils.equals(comp.name, componentInfo.uniqueName) &&
                    VersionUtils2.isAtLeastVersion(comp.currentVersion, componentInfo.version)) {
                return true;
            }
        }
        return false;
    }
}
