/*
 * Static shared state: enabled and debugMode flags, a volatile state byte, threadIdToTime and
 * timeToThreadId holding opposite Integer-Long pairings, and Integer-keyed threadNames.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadPoolState {
    public static boolean enabled = true;
    private static String cachedKey = "";
    static ConcurrentHashMap<Integer, Long> threadIdToTime = new ConcurrentHashMap<>();
    static ConcurrentHashMap<Long, Integer> timeToThreadId = new ConcurrentHashMap<>();
    static ConcurrentHashMap<Integer, String> threadNames = new ConcurrentHashMap<>();
    static public boolean debugMode = false;
    volatile static byte state = 0;
}
