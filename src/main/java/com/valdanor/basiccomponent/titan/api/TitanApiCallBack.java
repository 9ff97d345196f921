package com.valdanor.basiccomponent.titan.api;

/**
 * Result of a long-link API call. onResponse carries the titan error code and, when the request
 * got a reply, the response; onFailure carries an exception the call could not start with.
 */
public interface TitanApiCallBack {
    void onFailure(TitanApiCall call, Exception e);

    void onResponse(TitanApiCall call, int errorCode, TitanApiResponse response);
}
