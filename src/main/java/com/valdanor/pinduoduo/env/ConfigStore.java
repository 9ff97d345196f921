/*
 * Holds string settings in a map and reads them as strings or ints, falling back to the caller's
 * default.
 */
package com.valdanor.pinduoduo.env;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class ConfigStore {
    private Map<String, String> entries = new HashMap<>();
    private HashMap<String, String> reserve = new HashMap<>();

    public boolean isEmpty() {
        return entries == null || entries.isEmpty();
    }


    public String getString(String key) {
        return SafeCollections.get(entries, key);
    }

    public int getInt(String key, int defValue){
        String value = SafeCollections.get(entries, key);
        if (value == null)return defValue;
        // Integer.parseInt does no trimming, so " 1" or "1.0" fall to defValue just like "abc";
        // "7" returns 7.
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defValue;
        }
    }
}
