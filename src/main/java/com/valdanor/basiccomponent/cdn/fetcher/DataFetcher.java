package com.valdanor.basiccomponent.cdn.fetcher;

import java.io.IOException;

import okhttp3.Response;

/**
 * Fetches the raw response of a url for CdnTransportClient.
 */
public interface DataFetcher {
    Response fetchResponse(String url, RequestInfo requestInfo) throws IOException;

    void cancel();

    void cleanup();
}
