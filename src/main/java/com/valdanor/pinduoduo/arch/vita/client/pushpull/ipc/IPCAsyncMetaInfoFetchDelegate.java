/*
 * Serves a component fetch that arrives through the ipcinvoker interface it implements. The input
 * is cast to IPCFetchReq, turned back into a FetchReq, and handed to
 * MetaInfoDataCenter.fetchComponents. The answer is wrapped in IPCFetchResp with the result code
 * copied in, then passed to the callback.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import cc.suitalk.ipcinvoker.annotation.Singleton;
import cc.suitalk.ipcinvoker.d_2;
import cc.suitalk.ipcinvoker.g_2;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;

import java.util.Arrays;

/**
 * 异步版本实现更新组件
 */
@Singleton
public class IPCAsyncMetaInfoFetchDelegate implements d_2 {
    private static final String TAG = "Vita.PullPush.IPCAsyncMetaInfoFetchDelegate";

    @Override
    public void invoke(Object input, g_2 callback) {
        // An input of any other type fails this cast with a ClassCastException.
        fetchMetaInfo((IPCFetchReq) input, callback);
    }

    public void fetchMetaInfo(IPCFetchReq req, g_2<IPCFetchResp> callback){
        // If the request or the callback is null, nothing is fetched and the callback is never
        // called.
        if (req != null && callback != null) {
            VitaManager.get();
            MetaInfoDataCenter.getInstance().fetchComponents(req.getFetchReq(), (code, fetchResp) -> {
                IPCFetchResp resp = new IPCFetchResp(fetchResp);
                // The code has to be set after construction, because the IPCFetchResp constructor
                // leaves it at -2.
                resp.code = code;
                Logger2.info(TAG, "fetchList, code : %s, info : %s", code, Arrays.toString(fetchResp.getLatestComponents().toArray()));
                callback.onCallback(resp);
            });
        }
    }
}
