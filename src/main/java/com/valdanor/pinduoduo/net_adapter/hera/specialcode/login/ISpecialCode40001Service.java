package com.valdanor.pinduoduo.net_adapter.hera.specialcode.login;

import okhttp3.Request;

/**
 * App side of the 40001 (logged out) handling, found through the router. Without an app
 * implementation the handling stays off.
 */
public interface ISpecialCode40001Service {
    boolean currentIsLogin();

    void launchLoginIfNeed(int statusCode, int errorCode, Request request);

    default boolean useLoginTokenService() {
        return false;
    }

    default boolean isDowngradeResponse(String url, int statusCode) {
        return false;
    }

    /**
     * Requests made by the app's own code, as opposed to web pages.
     */
    default boolean isNativeRequest(Request request) {
        return true;
    }
}
