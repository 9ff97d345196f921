/*
 * Contract for the hooks a host app supplies to the image layer. Each static call on ImageBusiness
 * forwards to one of these methods, and EmptyBusiness implements all of them as the fallback.
 */
package com.valdanor.pinduoduo.glide.business;

import android.content.Context;
import android.util.Pair;

import com.bumptech.glide.load.ResourceDecoder;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.pinduoduo.glide.callback.ImageLoadListener;
import com.valdanor.pinduoduo.glide.cdn.ComponentResource;
import com.valdanor.pinduoduo.glide.pdic.PdicDownloadCallback;

import java.io.File;
import java.util.Map;

public interface ImageBusinessDelegate  {

    Object getImageConfig();

    ImageLoadListener getImageListener();

    boolean isFeatureEnabled();

    Map<String,String> getHeaders(Context context);

    int getPoolSize();

    int getThreadCount();

    boolean isAllowedHost(String url);

    ComponentResource getCdnConfig(String key);

    boolean loadLibrary(Context context,String name);

    boolean loadLibraryOnce(Context context,String name);

    String getAppVersion();

    String getChannel();

    String rewriteUrl(String url);

    String getFallbackUrl(String url);

    File getCacheDir();

    void clearCache();

    Pair<CdnFetcher,String> getCdnSource();

    boolean shouldUseCdn(String url);

    @Deprecated
    Map<String,String> getDeprecatedHeaders();

    /**
     * ImageBusiness hashes this with MD5 and caches the hash, but it asks again while the hash
     * matches that of "dummy".
     */
    java.lang.String getRawSignature();


    ResourceDecoder<java.io.InputStream, android.graphics.Bitmap> getBitmapTransform(String url);

    com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool getBitmapPool();

    /**
     * ImageBusiness.isFlagOn also uses this as a key lookup whose result is parsed as a boolean.
     */
    String resolveUrl(String bizName,String defaultUrl);

    void registerListener(String pdicId, PdicDownloadCallback callback);
}
