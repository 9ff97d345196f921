/*
 * Answers whether a component name is on a blacklist held in the config center as a JSON string
 * array. The first lookup loads the list and registers a listener that reloads it whenever that
 * key changes; every lookup then checks a copy of the current list.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.util.ArrayList;
import java.util.List;

public class GcBlackList {
    private static final String TAG = "Vita.GcBlackList";
    private static final String CONFIG_KEY = "component.vita_gc_black_list_comp";
    /**
     * Read and set only inside the class lock of getBlackList, so the load and the listener
     * registration happen once.
     */
    private static boolean listenerRegistered = false;

    private static volatile List<String> blackList = new ArrayList<>();

    public static boolean isBlacklisted(String compName) {
        if (TextUtils.isEmpty(compName)) {
            return false;
        }
        List<String> list = getBlackList();
        if (list == null) {
            return false;
        }
        return list.contains(compName);
    }

    private static synchronized List<String> getBlackList() {
        if (!listenerRegistered) {
            loadBlackList();
            VitaContext.getConfigCenter().registerConfigListener(CONFIG_KEY, false, (key, value) -> loadBlackList());
            listenerRegistered = true;
        }
        // Returns a copy so contains runs on a list that a concurrent reload cannot change.
        return new ArrayList<>(blackList);
    }

    private static void loadBlackList() {
        // A missing key defaults to an empty JSON array; text that does not parse yields null from
        // GsonUtil2 and resets the list to empty.
        String value = VitaContext.getConfigCenter().getConfiguration(CONFIG_KEY, "[]");
        List<String> list = GsonUtil2.fromJson(value, new TypeToken<List<String>>() {
        }.getType());
        if (list == null) {
            blackList = new ArrayList<>();
        } else {
            blackList = new ArrayList<>(list);
        }
    }
}
