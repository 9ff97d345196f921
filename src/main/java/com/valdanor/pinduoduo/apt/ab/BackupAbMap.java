/*
 * Supplies fixed fallback AB data: each getter builds a fresh collection or returns a constant
 * instead of reading the static fields. As a result, every key set and the test map come back
 * empty, the AB map holds one entry, the online version is 35 and the test version is 0.
 */
package com.valdanor.pinduoduo.apt.ab;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BackupAbMap {
    private static final Set<String> uidAbKeys = new HashSet<>();
    private static final Set<String> mallIdAbKeys = new HashSet<>();
    private static final Map<String, Boolean> abMap = new HashMap<>();
    private static final Set<String> testUidAbKeys = new HashSet<>();
    private static final Set<String> testMallIdAbKeys = new HashSet<>();
    private static final Map<String, Boolean> testAbMap = new HashMap<>();

    private static long testVersion = 0L;
    private static long onlineVersion = 0L;

    public static Set<String> getUidAbKeys() {
        return new HashSet<>();
    }

    public static Set<String> getMallIdAbKeys() {
        return new HashSet<>();
    }

    /**
     * The returned map is new on every call and holds only "deliver_white_list" mapped to false,
     * so a caller that edits it does not change what the next call returns.
     */
    public static Map<String, Boolean> getAbMap() {
        HashMap<String, Boolean> map = new HashMap<>();
        SafeCollections.put(map, "deliver_white_list", Boolean.valueOf(false));
        return map;
    }

    public static long getOnlineVersion() {
        return 35L;
    }

    public static long getTestVersion() {
        return 0L;
    }

    public static Set<String> getTestUidAbKeys() {
        return new HashSet<>();
    }

    public static Set<String> getTestMallIdAbKeys() {
        return new HashSet<>();
    }

    public static Map<String, Boolean> getTestAbMap() {
        return new HashMap<>();
    }
}
