/*
 * Sends component fetch and query requests to the update server as HTTP POSTs and reports outcomes
 * through VitaClient callbacks. Both calls build a URL from the provider host, assemble a body of
 * components, versions, device and cipher fields, and enqueue a QuickCall. That call maps a
 * transport failure, a bad status or a null body to error codes. fetch can instead hand the
 * request to the remote fetcher. Screen density is read once at construction and reused.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.valdanor.pinduoduo.vita.patch.md5.PatchUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import xmg.mobilebase.net.request.body.RequestBodyFactory;

public class VitaClientImpl implements VitaClient {

    private static final String TAG = "Vita.VitaClient";
    /**
     * Density is truncated to an int before becoming a string, so 2.75 is sent as 2.
     */
    private final String density;

    public VitaClientImpl() {
        density = String.valueOf((int) PddActivityThread.currentApplication().getApplicationContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void fetch(FetchReq req, Callback2<FetchResp> callback2) {
        // Requests made only of v3 components go to the v3 fetch API when the switch is on
        if (AbTestManager.getBoolean("vita_fetch_api_v2_to_v3", false) && isAllV3Comps(req)) {
            // Runs before logging and the empty check, so those steps apply only to the HTTP path.
            VitaContext.getModuleProvider().getRemoteFetcher().fetch(req, callback2::onCallback);
            return;
        }
        Env env = VitaContext.getVitaProvider().vitaClientEnv();
        Logger2.log(TAG, "fetch, req hash: %s, req: %s, env: %s", SafeCollections.safeHashCode(req), req, env.value());
        // Rejected before any URL or network work, with the callback run synchronously on the
        // caller's thread.
        if (EmptyCheck.isEmpty(req.getComponents())) {
            callback2.onCallback(ERROR_ILLEGAL_REQUEST, null);
            return;
        }
        // The path comes from the provider, unlike query's fixed path. A host plus path that does
        // not parse gives null.
        HttpUrl httpUrl = createRequestUrl(VitaContext.getVitaProvider().manualFetchApi());
        if (httpUrl == null) {
            callback2.onCallback(ERROR_REQUEST_URL, null);
            return;
        }


        // env collapses the four Env values to test or prod, and flat_so is sent as true
        // regardless of each component's flatSoDiff.
        RequestBodyFactory.Builder builder = RequestBodyFactory.Builder.create()
                .add("components", req.getComponents())
                .add("virtual_versions", req.getVirtualVersions())
                .add("support_formats", VitaContext.getSupportImageFormat().getSupportFormatsFlag())
                .add("density", density)
                .add("env", isTestEnv() ? "test" : "prod")
                .add("support_security_level", VitaContext.getVitaCipher().getCipherMode())
                .add("flat_so", true)
                .add("security_version", VitaContext.getVitaCipher().getCipherVersion());
        // The server sees accept_diff_types only while this flow-control switch is on.
        if (VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
            builder.add("accept_diff_types", PatchUtils.createDefaultList());
        }
        RequestBody requestBody = builder.build();

        // callbackOnMain(false) asks QuickCall not to deliver on the main thread, so callback2
        // should be treated as running in the background.
        QuickCall.ofBusiness(httpUrl.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue(new QuickCall.Callback<FetchResp>() {
            @Override
            public void onFailure(IOException e) {
                callback2.onCallback(ERROR_REQUEST_FAILURE, null);
            }

            @Override
            public void onResponse(Response<FetchResp> response) {
                // A null response or non-success status gets the same code as an IO failure, so
                // callers cannot tell them apart.
                if (response == null || !response.isSuccessful()) {
                    callback2.onCallback(ERROR_REQUEST_FAILURE, null);
                    return;
                }
                FetchResp fetchResp = response.body();
                Logger2.log(TAG, "fetch, req hash: %s, resp: %s", SafeCollections.safeHashCode(req), fetchResp);
                if (fetchResp == null) {
                    callback2.onCallback(ERROR_RESPONSE_ILLEGAL, null);
                    return;
                }
                callback2.onCallback(SUCCESS, fetchResp);
            }
        });
    }

    /**
     * Returns true when every non-empty key is in the v3 fetch list, so keys a and b against the
     * list [a] give false. Empty names are ignored, so a request with no named components counts
     * as all v3.
     */
    private boolean isAllV3Comps(FetchReq req) {
        List<String> comps = req.getComponentKeys();
        List<String> v3s = V3CompUtils.getV3FetchComps();
        Iterator iterator = SafeCollections.iterator(comps);
        while (iterator.hasNext()) {
            String comp = (String) iterator.next();
            if (!TextUtils.isEmpty(comp) && !v3s.contains(comp)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void query(QueryReq queryReq, Callback2<QueryResp> callback2) {
        Env env = VitaContext.getVitaProvider().vitaClientEnv();
        Logger2.log(TAG, "query, req hash: %s, req: %s, env: %s", SafeCollections.safeHashCode(queryReq), queryReq, env.value());
        // Unlike fetch, an empty component list is not rejected and is still posted.
        HttpUrl httpUrl = createRequestUrl("/api/app/v1/component/query");
        if (httpUrl == null) {
            callback2.onCallback(ERROR_REQUEST_URL, null);
            return;
        }
        RequestBodyFactory.Builder builder = RequestBodyFactory.Builder.create()
                .add("components", queryReq.getComponents())
                .add("virtual_versions", queryReq.getVirtualVersions())
                .add("indices", EmptyCheck.isEmpty(queryReq.getIndices()) ? null : queryReq.getIndices())
                .add("support_formats", VitaContext.getSupportImageFormat().getSupportFormatsFlag())
                .add("density", density)
                .add("env", isTestEnv() ? "test" : "prod")
                .add("support_security_level", VitaContext.getVitaCipher().getCipherMode())
                .add("flat_so", true)
                .add("security_version", VitaContext.getVitaCipher().getCipherVersion());
        if (VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
            builder.add("accept_diff_types", PatchUtils.createDefaultList());
        }
        RequestBody requestBody = builder.build();

        QuickCall.ofBusiness(httpUrl.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue(new QuickCall.Callback<QueryResp>() {

            @Override
            public void onFailure(IOException e) {
                callback2.onCallback(ERROR_REQUEST_FAILURE, null);
            }

            @Override
            public void onResponse(Response<QueryResp> response) {
                if (response == null || !response.isSuccessful()) {
                    callback2.onCallback(ERROR_REQUEST_FAILURE, null);
                    return;
                }
                QueryResp queryResp = response.body();
                Logger2.log(TAG, "query req hash: %s, resp: %s", SafeCollections.safeHashCode(queryReq), queryResp);
                if (queryResp == null) {
                    callback2.onCallback(ERROR_RESPONSE_ILLEGAL, null);
                    return;
                }
                callback2.onCallback(SUCCESS, queryResp);
            }
        });
    }

    private HttpUrl createRequestUrl(String path) {
        // Plain concatenation, so a host ending in a slash gives a double slash; HttpUrl.parse
        // returns null for strings that are not valid http or https URLs.
        return HttpUrl.parse(VitaContext.getVitaProvider().providerHost() + path);
    }

    private boolean isTestEnv() {
        // Only ONLINE_TEST and HTJ_TEST count as test; the environment is read again on each call.
        Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env) {
            case ONLINE_TEST:
            case HTJ_TEST:
                return true;
            default:
                return false;
        }
    }
}
