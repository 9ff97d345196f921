/*
 * Plugs a CDN client into Glide as the stream loader for GlideUrl models. The factory builds one
 * CdnClient when it is constructed, with the image business type, PdicSupportChecker as its
 * strategy, PnetFetcherBuilder as its request builder and the debug flag from GlideAbConfig. Every
 * loader the factory builds shares that client, and each resource request gets a new
 * ImageStreamFetcher for the model's string URL.
 */
package com.valdanor.pinduoduo.glide.cdn;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;

import java.io.InputStream;

public class CdnModelLoader implements StreamModelLoader<GlideUrl> {
    private final CdnClient cdnClient;

    public CdnModelLoader(CdnClient cdnClient) {
        this.cdnClient = cdnClient;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // Width and height are not passed on; the fetcher receives only the URL string.
        return new ImageStreamFetcher(cdnClient, model.toStringUrl());
    }

    public static class CdnModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final CdnClient cdnClient;

        public CdnModelLoaderFactory(Context context) {
            cdnClient = new CdnClient.Builder()
                    .setContext(context)
                    .setBusinessType("image")
                    .setStrategy(new PdicSupportChecker())
                    .setUrl(ImageBusiness.getAppVersion())
                    .setRequestBuilder(new PnetFetcherBuilder())
                    .setDebugEnabled(GlideAbConfig.getInstance().isDebugMode())
                    .build();
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new CdnModelLoader(cdnClient);
        }

        @Override
        public void teardown() {
            // Do nothing
        }
    }
}
