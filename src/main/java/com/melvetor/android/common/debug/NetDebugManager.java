/*
 * Static, process-wide state for choosing hosts under a debug switch: two fixed host tables, one
 * plain list and two copy-on-write lists of host names, and a flag paired with a copy of its
 * earlier value.
 */
package com.melvetor.android.common.debug;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetDebugManager {
    private static List<String> mockHostList = new ArrayList<>();
    private static Boolean debugEnabled = false;
    /**
     * Starts equal to debugEnabled, which is false, so the two agree until the flag is changed.
     */
    private static Boolean lastDebugEnabled = debugEnabled;
    private static final String[] defaultHosts = {
            "th.alpha.example", "ta.alpha.example", "apiv2.beta.example", "api.gamma.example",
            "api.alpha.example", "meta.gamma.example", "meta.alpha.example", "sandbox-tk.delta.example"};
    private static final String[] debugHosts = {"th.alpha.example", "ta.alpha.example", "sandbox-tk.delta.example"};
    private static CopyOnWriteArrayList<String> customHosts = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<String> dynamicHosts = new CopyOnWriteArrayList<>();

    static class MockConfig {
        /**
         * Gson fills this from the JSON key "mock_hosts".
         */
        @SerializedName("mock_hosts") List<String> mockHosts;
    }
}
