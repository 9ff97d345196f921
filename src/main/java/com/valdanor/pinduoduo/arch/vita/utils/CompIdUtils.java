/*
 * Maps component keys to the ids used in reports. A key is swapped for its md5 when the md5 of its
 * substring from index 12 is on an ignore list. The list is parsed from the
 * vita.ignore_comp_sub_md5 config, with a built-in JSON default, once when the class loads and
 * again on each change of that key. Both lookup methods read the current list.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CompIdUtils {

    private static final String TAG = "Vita.CompIdUtils";

    private static final String IGNORE_MD5_LIST_JSON = "[\"f2a7a9465bd586e2c20fe329b4c06b4e\",\"353fea5deb6fec2344fc91d32fad995e\",\"d97761eaa60e040d2c542b03958dab46\",\"7f671b7bcfc947f3a8d3dda5baa60712\",\"302d7b1d081ad80d5c79b0a470f02ec8\"]";

    private static List<String> ignoreMd5List = new ArrayList<>();

    static {
        refreshIgnoreList();
        ConfigServiceProxy.getInstance().staticRegisterListener("vita.ignore_comp_sub_md5", false, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger2.log(TAG, "onConfigChanged, key is %s", key);
                refreshIgnoreList();
            }
        });
    }

    /**
     * Empty input gives "", and keys shorter than 12 characters come back unchanged. A listed key
     * comes back as the md5 of the whole key, and all other keys come back unchanged.
     */
    public static String getCompId(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return "";
        }

        if (SafeCollections.length(compId) < 12) {
            return compId;
        }

        // Ids whose partial hash is in the ignore list are reported as their own md5
        String md5 = Md5Utils.md5(SafeIndexUtils.substring(compId, 12));
        if (ignoreMd5List.contains(md5)) {
            return Md5Utils.md5(compId);
        } else {
            return compId;
        }
    }

    /**
     * Runs the same test as getCompId without the swap. It is true only for keys of at least 12
     * characters whose tail hash is listed.
     */
    public static boolean shouldIgnoreCompSubMd5(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return false;
        }

        if (SafeCollections.length(compId) < 12) {
            return false;
        }

        String md5 = Md5Utils.md5(SafeIndexUtils.substring(compId, 12));
        return ignoreMd5List.contains(md5);
    }

    /**
     * A null parse result keeps the previous list instead of clearing it. The new list replaces
     * the field in one assignment, so readers see either the old list or the new one.
     */
    private static void refreshIgnoreList() {
        String shouldIgnoreCompMd5Str = ConfigServiceProxy.getInstance().getConfiguration("vita.ignore_comp_sub_md5",
                IGNORE_MD5_LIST_JSON);
        Logger2.log(TAG, "shouldIgnoreCompMd5Str is %s", shouldIgnoreCompMd5Str);

        Type type = new TypeToken<List<String>>() {}.getType();
        List<String> list = GsonUtil2.fromJson(shouldIgnoreCompMd5Str, type);
        if (list == null) {
            list = ignoreMd5List;
        }
        ignoreMd5List = list;
        Logger2.log(TAG, "shouldIgnoreCompSubMd5 size is %s", SafeCollections.size(list));
    }

}
