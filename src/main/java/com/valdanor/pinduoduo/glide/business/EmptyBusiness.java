/*
 * No-op image delegate that is also its own provider, so ImageBusiness can fall back to it when no
 * provider class is registered or the class fails to construct. Most hooks return null, false,
 * zero or an empty value. Among those that do more, loadLibrary reports success without loading
 * anything and loadLibraryOnce really loads the native library. rewriteUrl and getFallbackUrl
 * return their input, and shouldUseCdn defers to OkHttpDomainDetector.
 */
package com.valdanor.pinduoduo.glide.business;

import android.content.Context;
import android.util.Pair;

import com.bumptech.glide.load.ResourceDecoder;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.callback.ImageLoadListener;
import com.valdanor.pinduoduo.glide.cdn.ComponentResource;
import com.valdanor.pinduoduo.glide.okhttp.OkHttpDomainDetector;
import com.valdanor.pinduoduo.glide.pdic.PdicDownloadCallback;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EmptyBusiness implements ImageBusinessDelegate,BusinessProvider {

    @Override
    public Object getImageConfig() {
        return null;
    }

    @Override
    public ImageLoadListener getImageListener() {
        return null;
    }

    @Override
    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // A new mutable map on each call, so callers may add entries without affecting later
        // calls.
        return new HashMap<>();
    }

    @Override
    public int getPoolSize() {
        return 0;
    }

    @Override
    public int getThreadCount() {
        return 0;
    }

    @Override
    public boolean isAllowedHost(String host) {
        return false;
    }

    @Override
    public ComponentResource getCdnConfig(String componentName) {
        return null;
    }

    @Override
    public boolean loadLibrary(Context context, String name) {
        // Reports success without loading anything, so callers of loadLibrary go on as if the
        // library were present.
        return true;
    }

    @Override
    public boolean loadLibraryOnce(Context context, String name) {
        // Starts false, so any failure before the assignment below leaves the result false.
        boolean isSuccess = false;
        try {
            PddSoLoader.loadLibrary(context, name);
            isSuccess = true;
        } catch (Throwable e) {
            Logger2.e("Image.EmptyBusinessImpl", "lib%s.so load failed, e: %s ", name, e.toString());
        }
        // Logged on both paths, so the outcome is recorded on success too.
        Logger2.i("Image.EmptyBusinessImpl", "libName: %s, loadResult: %b", name, isSuccess);
        return isSuccess;
    }

    @Override
    public String getAppVersion() {
        return "";
    }

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public String rewriteUrl(String url) {
        return url;
    }

    @Override
    public String getFallbackUrl(String url) {
        return url;
    }

    @Override
    public File getCacheDir() {
        // A relative path named empty; nothing here creates the directory.
        return new File("empty");
    }

    @Override
    public void clearCache() {

    }

    @Override
    public Pair<CdnFetcher, String> getCdnSource() {
        return null;
    }

    @Override
    public boolean shouldUseCdn(String host) {
        // Unlike most hooks here, the answer comes from OkHttpDomainDetector rather than from a
        // fixed value.
        return OkHttpDomainDetector.isSupportedDomain(host);
    }

    @Deprecated
    @Override
    public Map<String, String> getDeprecatedHeaders() {
        // Null, unlike getHeaders, which returns an empty map; ImageBusiness.getRequestHeaders
        // passes this null straight to its callers.
        return null;
    }

    /**
     * ImageBusiness.getSignature compares its cached value with the hash of this string and queries
     * again while they match.
     */
    @Override
    public String getRawSignature() {
        return "dummy";
    }

    @Override
    public ResourceDecoder<java.io.InputStream, android.graphics.Bitmap> getBitmapTransform(String url) {
        return null;
    }

    @Override
    public com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool getBitmapPool() {
        return null;
    }

    @Override
    public String resolveUrl(String bizName, String defaultUrl) {
        // Null for every key, so ImageBusiness.isFlagOn gets null back rather than the default it
        // passed in.
        return null;
    }

    @Override
    public void registerListener(String pdicId, PdicDownloadCallback callback) {

    }

    @Override
    public ImageBusinessDelegate getDelegate() {
        // Returning itself lets one object serve as both provider and delegate.
        return this;
    }
}
