/*
 * Serves a component query that arrives through the ipcinvoker interface it implements. The input
 * is cast to IPCQueryReq, turned back into a QueryReq, and handed to
 * MetaInfoDataCenter.queryComponents. The answer is wrapped in IPCQueryResp with the result code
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
 * 异步版本实现获取组件自动升级列表
 */
@Singleton
public class IPCAsyncMetaInfoQueryDelegate implements d_2 {
    private static final String TAG = "Vita.PullPush.IPCAsyncMetaInfoQueryDelegate";

    @Override
    public void invoke(Object input, g_2 callback) {
        // An input of any other type fails this cast with a ClassCastException.
        queryMetaInfo((IPCQueryReq) input, callback);
    }

    public void queryMetaInfo(IPCQueryReq req, g_2<IPCQueryResp> callback) {
        // If the request or the callback is null, no query runs and the callback is never called.
        if (req != null && callback != null) {
            VitaManager.get();
            MetaInfoDataCenter.getInstance().queryComponents(req.getQueryReq(), (code, queryResp) -> {
                IPCQueryResp resp = new IPCQueryResp(queryResp);
                // The code has to be set after construction, because the IPCQueryResp constructor
                // leaves it at -2.
                resp.code = code;
                Logger2.info(TAG, "getAutoUpgradeList, code : %s, info : %s", code, Arrays.toString(queryResp.getLatestComponents().toArray()));
                callback.onCallback(resp);
            });
        }
    }
}
