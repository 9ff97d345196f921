/*
 * Gives a single entry point for routing API requests to the long-link channel. Each call is
 * passed on to the LongLinkReqControlLogic singleton, which holds the host lists, blacklists and
 * switches that make the decision.
 */
package com.valdanor.basiccomponent.titan.api.helper;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.core.log.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 长连接API类，负责管理长连接通道，已经判断请求api是否需要走长链接
 */
public class ApiNetChannelSelector {

    private static final String TAG = "ApiNetChannelSelector";

    public static final String API_USE_LONGLINK_BLACKLIST_CONFIG_KEY = "titan.api_use_longlink_blacklist";
    public static final String LONGLINK_ENBALE_HOST_CONFIG_KEY = "titan.longlink_enable_hosts";

    /**
     * Only read for logging here; the copy that actually gates requests is the one set in
     * LongLinkReqControlLogic.
     */
    private boolean titanApiEnable = true;

    private ApiNetChannelSelector() {
    }


    /**
     * Holder idiom: the instance is built when getInstance first touches this class, with thread
     * safety from class initialisation.
     */
    private static class SingletonHolder {
        private static final ApiNetChannelSelector INSTANCE = new ApiNetChannelSelector();
    }


    public final static ApiNetChannelSelector getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Merges extra hosts into the long-link host set, then loads and subscribes to the
     * request-control config.
     */
    public void init(List<String> enableHostsFromConfig) {
        LongLinkReqControlLogic.getsInstance().init(enableHostsFromConfig);
    }


    public void setTitanApiEnable(boolean enable) {
        Logger.i(TAG, "setTitanApiEnable titanApiEnable:%s, enable:%s", this.titanApiEnable, enable);
        titanApiEnable = enable;
        LongLinkReqControlLogic.setTitanApiEnable(enable);
    }

    public void addFastRejectApi(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        LongLinkReqControlLogic.addFastRejectApi(path);
    }

    public void putBigBodyApi(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        LongLinkReqControlLogic.putBigBodyApi(path);
    }

    /**
     * 判断当前api是否能用用长链接通道
     */
    public boolean canUseLongLink(TitanApiRequest request, AtomicInteger reason) {
        return LongLinkReqControlLogic.getsInstance().canUseLongLink(request, reason);
    }
}
