/*
 * Sends a tracking event named by event, with extraParams passed as given and a separate map
 * holding only the scene under "scene". The two methods differ only in the last boolean given to
 * EventTracker.trackEvent: true for reportEvent and false for reportEventSilently.
 */
package com.valdanor.deliver.tracking;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.valdanor.foundation.basekit.utils.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.f;

import java.util.HashMap;
import java.util.Map;

public class SceneTracker {
    public static PatchInvoker patchRedirect;

    public static void reportEvent(String scene, String event, Map<String, String> extraParams) {
        if (h.a(new Object[]{scene, event, extraParams}, null, patchRedirect, true, 1403).a) {
            return;
        }
        // A new map is built on each call, so the scene never carries over between events or into
        // the caller's extraParams.
        HashMap<String, String> globalMap = new HashMap<>();
        f.a(globalMap, "scene", scene);
        EventTracker.trackEvent(event, extraParams, globalMap, true);
    }

    public static void reportEventSilently(String scene, String event, Map<String, String> extraParams) {
        if (h.a(new Object[]{scene, event, extraParams}, null, patchRedirect, true, 1405).a) {
            return;
        }
        HashMap<String, String> globalMap = new HashMap<>();
        f.a(globalMap, "scene", scene);
        EventTracker.trackEvent(event, extraParams, globalMap, false);
    }
}
