/*
 * Contract for a component that loads a URL either as raw bytes or as an OkHttp Response, using
 * per-request CdnRequestOptions, and that can be cancelled and cleaned up.
 */
package com.valdanor.basiccomponent.cdn.fetch;

import com.valdanor.basiccomponent.cdn.FetchCallback;
import com.valdanor.basiccomponent.cdn.FetchTask;

import okhttp3.Response;

/**
 * An interface to fetch data based on url
 */
public interface CdnFetcher {

    /**
     * Fetcher that performs no I/O: bytes come back as an empty array, and the response comes back
     * as null.
     */
    CdnFetcher NO_OP = new CdnFetcher() {
        @Override
        public byte[] fetchByteArrayData(String url, CdnRequestOptions options) throws Exception {
            return new byte[0];
        }

        @Override
        public Response fetchResponse(String url, CdnRequestOptions options) throws Exception {
            return null;
        }

        @Override
        public void cancel() {
            // do nothing
        }

        @Override
        public void cleanup() {
            // do nothing
        }
    };

    /**
     * Optional hook before fetching that does nothing unless overridden.
     */
    default void prepare(String url, FetchTask.FetchState fetchState, FetchCallback fetchCallback) {
    }

    byte[] fetchByteArrayData(String url, CdnRequestOptions options) throws Exception;

    Response fetchResponse(String url, CdnRequestOptions options) throws Exception;

    void cancel();

    void cleanup();
}
