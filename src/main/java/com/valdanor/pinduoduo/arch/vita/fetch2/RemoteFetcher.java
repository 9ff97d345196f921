/*
 * Declares one asynchronous operation: fetch takes a FetchReq and hands the FetchResp to the given
 * Callback instead of returning it.
 */
package com.valdanor.pinduoduo.arch.vita.fetch2;

import com.valdanor.pinduoduo.arch.vita.callback.Callback;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;

/**
 * 远端获取器
 */
public interface RemoteFetcher {

    void fetch(FetchReq fetchReq, Callback<FetchResp> callback);
}
