/*
 * Caches splash ad material files and remembers where they are. downloadResource fetches a
 * material link through GlideUtils and records the file's absolute path in a key-value store,
 * keyed by the MD5 digest of the link. getCachedFile turns a link back into a readable File
 * through that record, and hasCachedResource answers yes or no by calling it. preloadResource
 * downloads an uncached material when its config allows it, then removes records whose path is
 * empty or whose file is gone. getCache reopens the store on each call instead of keeping it in a
 * field.
 */
package com.valdanor.deliver.splash;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

import java.io.File;

public class SplashResourceManager {

    private static final String TAG = "SplashResourceManager";
    private static final String SPLASH_RESOURCE_CACHE = "splash_resource";

    public static PatchInvoker efixHandle;

    public static boolean hasCachedResource(String link) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{link}, null, efixHandle, true, 2342);
        if (patchResult.handled)
            return (boolean) patchResult.result;

        if (TextUtils.isEmpty(link)) return false;

        // A non-null File means the recorded path exists and can be read right now. A record that
        // points at a deleted file counts as not cached.
        File file = getCachedFile(link);
        return file != null;
    }

    public static void downloadResource(SplashConfigEntity.AdvertisementConfig config) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{config}, null, efixHandle, true, 2346);
        if (patchResult.handled) return;

        String materialLink = config.materialLink;
        if (TextUtils.isEmpty(materialLink))
            return;

        // Only a non-null file that exists gets recorded. In every other case nothing is stored,
        // and getCachedFile keeps returning null for this link.
        File resource = GlideUtils.with(PddActivityThread.getApplication()).load(materialLink).downloadOnly();
        if (resource != null && SafeCollections.exists(resource)) {
            PLog.i(TAG, "--splash--, splash " + materialLink + " download success");
            String realPath = resource.getAbsolutePath();
            // getCachedFile computes the same key, so both methods must keep digesting the raw
            // link in the same way.
            getCache().putString(MD5Utils.digest(materialLink), realPath);
        }

    }

    public static void preloadResource(SplashConfigEntity.AdvertisementConfig config) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{config}, null, efixHandle, true, 2365);
        if (patchResult.handled) return;

        String link = config.materialLink;
        if (TextUtils.isEmpty(link))
            return;

        // Returning here also skips the cleanup loop. Stale records are therefore swept only when
        // a non-empty link is not yet cached.
        if (hasCachedResource(link))
            return;

        // The download happens only when isShowTypeAvailable() is true. The cleanup below runs
        // either way.
        if (config.isShowTypeAvailable()) {
            downloadResource(config);
            PLog.i(TAG, "--splash--, preload resource " + config);
        }


        MmkvSharedPreferences splashCache = getCache();

        // The loop walks every record in the store, not just the one for this config.
        String[] allKeys = splashCache.allKeys();
        for (int i = 0, count = allKeys.length; i < count; i++) {
            String key = allKeys[i];
            String cachedPath = splashCache.getString(key, "");
            // No continue follows this block. An empty path therefore also reaches the existence
            // check below, and remove is called a second time for the same key.
            if (TextUtils.isEmpty(cachedPath)) {
                PLog.i(TAG, "--splash--, " + cachedPath + " doesn't exist, need to remove the key: " + key);
                splashCache.remove(key);
            }

            File file = new File(cachedPath);
            // Removing a record whose file is gone means getCachedFile and hasCachedResource stop
            // reporting that link as cached.
            if (!SafeCollections.exists(file)) {
                PLog.i(TAG, "--splash--, splash file of " + cachedPath + "doesn't exist, need to remove the key: " + key);
                splashCache.remove(key);
            }
        }
    }

    public static File getCachedFile(String link) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{link}, null, efixHandle, true, 2367);
        if (patchResult.handled)
            return (File) patchResult.result;

        if (TextUtils.isEmpty(link)) return null;

        // This is the same digest key that downloadResource writes. A link that was never
        // downloaded has no record, so the lookup returns "".
        String key = MD5Utils.digest(link);
        String realPath = getCachedPath(key);

        if (TextUtils.isEmpty(realPath)) {
            PLog.i(TAG, "--splash--, splash file of " + link + " doesn't exist");
            return null;
        }


        // Any exception while building or checking the File is logged and turned into a null
        // result instead of being thrown. A NullPointerException's message is logged directly, and
        // other exceptions go through SafeCollections.getMessage.
        try {
            File file = new File(realPath);
            // Both checks are needed: a file that exists but cannot be read is treated as missing.
            if (file.exists() && file.canRead()) {
                return file;
            }
            PLog.i(TAG, "--splash--, splash file doesn't exist or can't be read");
        } catch (NullPointerException error) {
            PLog.e(TAG, "--splash--, " + error.getMessage());
        } catch (Exception error) {
            PLog.e(TAG, "--splash--, " + SafeCollections.getMessage(error));
        }

        return null;
    }

    private static String getCachedPath(String key) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{key}, null, efixHandle, true, 2376);
        if (patchResult.handled)
            return (String) patchResult.result;

        MmkvSharedPreferences cache = getCache();
        // A missing key comes back as "", which callers test with TextUtils.isEmpty.
        return cache.getString(key, "");
    }

    private static MmkvSharedPreferences getCache() {
        PatchResult patchResult = PatchProxy.invoke(null, efixHandle, true, 2380);
        if (patchResult.handled) return (MmkvSharedPreferences) patchResult.result;


        // The store is opened under the Startup config type. Unlike SplashFrequencyCache, no
        // instance is kept in a field.
        return MmkvFactory.openFromSource(ConfigType.Startup, SPLASH_RESOURCE_CACHE, true);
    }

}
