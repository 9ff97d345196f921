/*
 * Supplies the commit id of the running build through a lazily created singleton. It first reads
 * the KENIT_ID meta-data entry of the app's own package; when that starts with kenit_id_, the rest
 * is cached and returned. Otherwise it parses component/version.json from the assets with Gson on
 * each call. A failure in either step is logged and falls through to the next, ending with null.
 */
package com.valdanor.pinduoduo.patch2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;
import com.valdanor.pinduoduo.patch.model.ComponentVersionInfo;

import java.io.InputStream;
import java.io.InputStreamReader;

public class PatchCommitIdProvider {
    private final Context context;
    // 仅缓存从 meta-data 中读取到的 commitId
    private String commitId;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile PatchCommitIdProvider instance;

    private PatchCommitIdProvider(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept for the life of the singleton, and later contexts
     * are ignored.
     */
    public static PatchCommitIdProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (PatchCommitIdProvider.class) {
                if (instance == null) {
                    instance = new PatchCommitIdProvider(context);
                }
            }
        }
        return instance;
    }

    public String getCommitId() {
        if (commitId != null) {
            return commitId;
        }

        try {
            Context ctx = context;
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            String keintMetaInfo = info.applicationInfo.metaData.getString("KENIT_ID");
            if (keintMetaInfo != null && keintMetaInfo.startsWith("kenit_id_")) {
                // Strips the nine-character kenit_id_ prefix: "kenit_id_abc123" yields "abc123".
                commitId = keintMetaInfo.substring(9);
                Logger2.info("PatchData", "get commitId from metaInfo: " + commitId);
                return commitId;
            }
        } catch (Exception e) {
            Logger2.error("PatchData", "get kenit meta_info error: " + SafeCollections.getMessage(e));
        }
        InputStream is = null;
        try {
            is = context.getAssets().open("component/version.json");
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
            ComponentVersionInfo componentVersionInfo = gson.fromJson(new InputStreamReader(is), ComponentVersionInfo.class);
            // A missing file, unreadable JSON or empty content ends in the catch below, and the
            // method then returns null.
            return componentVersionInfo.commitId;
        } catch (Exception e) {
            Logger2.error("PatchData", "get kenit assets error: " + SafeCollections.getMessage(e));
        } finally {
            IOUtils.closeQuietly(is);
        }

        return null;
    }
}
