/*
 * Static facade that forwards its image hooks to the delegate of a lazily created provider. On
 * each call getImpl reuses the cached provider, or else instantiates the class in
 * ImplRegistry.providerClass. When that class is unset or fails to construct, getImpl returns a
 * fresh EmptyBusiness that is not cached, so a provider class registered later is still picked up.
 * Only a provider that was created successfully is stored in the singleton. getSignature keeps a
 * second cache on top of this lookup.
 */
package com.valdanor.pinduoduo.glide.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.glide.callback.ImageLoadListener;
import com.valdanor.pinduoduo.glide.cdn.ComponentResource;
import com.valdanor.pinduoduo.glide.pdic.PdicDownloadCallback;

import java.io.File;
import java.util.Map;

import okio.ByteString;

public class ImageBusiness {
    /**
     * Null until createImpl succeeds; once set, it is never replaced.
     */
    private BusinessProvider impl;
    private static volatile ImageBusiness instance;
    /**
     * Hex MD5 of the provider's raw signature; empty until the first getSignature call.
     */
    private static String cachedSign;
    // The hash of "dummy", the raw value EmptyBusiness returns.
    private static final String DUMMY_SIGN = ByteString.encodeUtf8("dummy").md5().hex();

    private ImageBusiness() {

    }

    /**
     * Synchronized lazy singleton; the instance holds only the provider slot, and all other state
     * is static.
     */
    static synchronized ImageBusiness getInstance() {
        if (instance == null) {
            instance = new ImageBusiness();
        }
        return instance;
    }

    private static BusinessProvider getImpl() {
        BusinessProvider target = getInstance().impl;
        // A failed creation leaves impl null, so every later call tries createImpl again and logs
        // again if it fails.
        if (target == null) { //创建实现类
            target = createImpl();
            getInstance().impl = target;
        }
        if (target == null) {
            target = new EmptyBusiness();
        }
        return target;
    }

    private static BusinessProvider createImpl() {
        // Read on each attempt, so a class set before the first successful call is the one used
        // from then on.
        Class<? extends BusinessProvider> implCls = ImplRegistry.providerClass;
        if (implCls != null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; any Exception it
                // throws is logged and treated as having no provider.
                return implCls.newInstance();
            } catch (Exception e) {
                Logger2.e("Image.Business","implCls: %s, newInstance occur e: %s", implCls.toString(), e.toString());
            }
        }
        return null;
    }

    public static Object getImageConfig() {
        return getImpl().getDelegate().getImageConfig();
    }


    public static ImageLoadListener getImageListener() {
        return getImpl().getDelegate().getImageListener();
    }

    public static boolean isFeatureEnabled() {
        return getImpl().getDelegate().isFeatureEnabled();
    }

    public static String getAppVersion() {
        return getImpl().getDelegate().getAppVersion();
    }

    /**
     * The value is cached, but it is computed again while it is empty or is the hash of "dummy", the raw
     * value EmptyBusiness returns. This lets a provider that becomes available later still replace
     * it.
     */
    public static String getSignature() {
        // For example, with EmptyBusiness the raw value is "dummy", so its hash equals DUMMY_SIGN
        // and every call queries the provider again until a real provider returns something else.
        if (TextUtils.isEmpty(cachedSign) || SafeCollections.safeEquals(DUMMY_SIGN, (Object) cachedSign)) {
            String raw = getImpl().getDelegate().getRawSignature();
            // Lowercase hex of the 16-byte MD5 digest of the UTF-8 bytes, so the result always has
            // 32 characters.
            cachedSign = ByteString.encodeUtf8(raw).md5().hex();
        }
        return cachedSign;
    }

    public static Map<String, String> getHeaders(Context context) {
        return getImpl().getDelegate().getHeaders(context);
    }

    public static int getPoolSize() {
        return getImpl().getDelegate().getPoolSize();
    }

    public static int getThreadCount() {
        return getImpl().getDelegate().getThreadCount();
    }

    public static boolean isAllowedHost(String host) {
        return getImpl().getDelegate().isAllowedHost(host);
    }

    public static ComponentResource getCdnConfig(String componentName) {
        return getImpl().getDelegate().getCdnConfig(componentName);
    }

    public static boolean hasComponentResource(String domainAndPath) {
        // True only when the provider maps the key to a non-null ComponentResource; with
        // EmptyBusiness it is always false.
        return getCdnConfig(domainAndPath) != null;
    }

    public static ComponentResource getComponentResource(String domainAndPath) {
        return getCdnConfig(domainAndPath);
    }

    public static boolean loadLibrary(Context context, String name) {
        return getImpl().getDelegate().loadLibrary(context, name);
    }

    public static boolean loadLibraryOnce(Context context, String name) {
        return getImpl().getDelegate().loadLibraryOnce(context, name);
    }

    public static Map<String, String> getRequestHeaders() {
        // Goes to the deprecated hook, which EmptyBusiness answers with null, not an empty map.
        return getImpl().getDelegate().getDeprecatedHeaders();
    }

    public static String getChannel() {
        return getImpl().getDelegate().getChannel();
    }

    public static String rewriteUrl(String url) {
        return getImpl().getDelegate().rewriteUrl(url);
    }

    public static String getFallbackUrl(String url) {
        return getImpl().getDelegate().getFallbackUrl(url);
    }

    /**
     * The model a caller gave before rewriteUrl changed it.
     */
    public static String restoreModel(String model) {
        // Delegates to getFallbackUrl; with EmptyBusiness that returns the model unchanged.
        return getFallbackUrl(model);
    }

    public static File getCacheDir() {
        return getImpl().getDelegate().getCacheDir();
    }

    public static void clearCache() {
        getImpl().getDelegate().clearCache();
    }

    public static Pair<CdnFetcher, String> getCdnSource() {
        return getImpl().getDelegate().getCdnSource();
    }

    public static boolean shouldUseCdn(String url) {
        return getImpl().getDelegate().shouldUseCdn(url);
    }


    public static com.bumptech.glide.load.ResourceDecoder<java.io.InputStream, android.graphics.Bitmap> getBitmapTransform(String url) {
        return getImpl().getDelegate().getBitmapTransform(url);
    }

    public static com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool getBitmapPool() {
        return getImpl().getDelegate().getBitmapPool();
    }

    public static String resolveUrl(String bizName,String defaultUrl) {
        return  getImpl().getDelegate().resolveUrl(bizName,defaultUrl);
    }

    public static boolean isFlagOn(String key,boolean defaultValue) {
        // Reuses resolveUrl as a string lookup: the key goes in as bizName, and the default goes
        // in as the text "true" or "false". The returned text is then parsed as a boolean. With
        // EmptyBusiness, resolveUrl returns null, so the result rests only on how safeParseBoolean
        // treats null.
        return SafeFormatUtils.safeParseBoolean(resolveUrl(key,String.valueOf(defaultValue)));
    }


    public static void registerListener(String pdicId, PdicDownloadCallback callback) {
        getImpl().getDelegate().registerListener(pdicId,callback);
    }
}
