package com.valdanor.basiccomponent.cdn;

import android.content.Context;

import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.fetcher.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetcher.DataFetcherFactory;
import com.valdanor.basiccomponent.cdn.fetcher.RequestInfo;

import java.io.IOException;

import okhttp3.Response;

/**
 * A CdnClient for callers whose fetchers hand back raw responses: each call runs as a
 * DataFetchTask, with its domain routing and fallback.
 */
public class CdnTransportClient {
    private final CdnClient client;

    private CdnTransportClient(Builder builder) {
        final DataFetcherFactory factory = builder.fetcherFactory;
        this.client = new CdnClient.Builder()
                .setContext(builder.context)
                .setBusinessType(builder.biz)
                .setRequestBuilder(() -> new FetcherAdapter(factory.build()))
                .build();
    }

    public Call newCall(String url, RequestInfo requestInfo) {
        CdnRequestOptions options = null;
        if (requestInfo != null && requestInfo.getHeaders() != null) {
            options = new CdnRequestOptions();
            options.addCommonHeaders(requestInfo.getHeaders());
        }
        final DataFetchTask task = client.createFetchTask(url, options);
        return () -> {
            try {
                return task.fetchResponse();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    public interface Call {
        Response execute() throws IOException;
    }

    public static final class Builder {
        private DataFetcherFactory fetcherFactory;
        private String biz;
        private Context context;

        public Builder fetcherFactory(DataFetcherFactory fetcherFactory) {
            this.fetcherFactory = fetcherFactory;
            return this;
        }

        public Builder biz(String biz) {
            this.biz = biz;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public CdnTransportClient build() {
            return new CdnTransportClient(this);
        }
    }

    private static class FetcherAdapter implements CdnFetcher {
        private final DataFetcher fetcher;

        FetcherAdapter(DataFetcher fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public byte[] fetchByteArrayData(String url, CdnRequestOptions options) throws Exception {
            Response response = fetchResponse(url, options);
            return response != null && response.body() != null ? response.body().bytes() : null;
        }

        @Override
        public Response fetchResponse(String url, CdnRequestOptions options) throws Exception {
            return fetcher.fetchResponse(url, options != null ? new RequestInfo(options.getCommonHeaders()) : null);
        }

        @Override
        public void cancel() {
            fetcher.cancel();
        }

        @Override
        public void cleanup() {
            fetcher.cleanup();
        }
    }
}
