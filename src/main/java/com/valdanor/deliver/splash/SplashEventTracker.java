/*
 * Sends splash-screen analytics. Three methods each record one event that carries an ad id through
 * EventTracker, under a fixed page number and an element number. reportSplashTiming reports a
 * duration as a float metric through PmmReportUtil. Every method first passes its arguments to
 * PatchProxy with efixHandle and its own index, and returns at once if the PatchResult is marked
 * handled. No state is kept between calls, so the methods can be called in any order.
 */
package com.valdanor.deliver.splash;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.EventTracker;

import java.util.HashMap;

public class SplashEventTracker {

    private static final String PAGE_SN = "page_sn";
    private static final String PAGE_SN_SPLASH = "128054";
    private static final String PAGE_EL_SN = "page_el_sn";
    private static final String EL_SN_SPLASH_EXPOSURE = "8181724";
    private static final String EL_SN_SPLASH_CLICK = "8181725";

    /**
     * Read by every method's PatchProxy call. While it is unset, the call is still offered to
     * PatchProxy with a null handle.
     */
    public static PatchInvoker efixHandle;

    public static void reportSplashExposure(String adid) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{adid}, null, efixHandle, true, 2369);
        if (patchResult.handled)
            return;

        HashMap<String, String> paramsMap = new HashMap<>();
        // The ad id is the only extra parameter. appendAll adds it to the event after the page and
        // element numbers.
        SafeCollections.put(paramsMap, "adid", adid);
        // impr() selects an impression event, while the two methods below use click().
        EventTracker.getInstance().impr().append(PAGE_SN, PAGE_SN_SPLASH).append(PAGE_EL_SN, EL_SN_SPLASH_EXPOSURE).appendAll(paramsMap).track();
    }

    public static void reportSplashClick(String adid) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{adid}, null, efixHandle, true, 2371);
        if (patchResult.handled) return;


        HashMap<String, String> paramsMap = new HashMap<>();
        SafeCollections.put(paramsMap, "adid", adid);
        EventTracker.getInstance().click().append(PAGE_SN, PAGE_SN_SPLASH).append(PAGE_EL_SN, EL_SN_SPLASH_CLICK).appendAll(paramsMap).track();
    }

    public static void reportSplashDisplay(String adid) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{adid}, null, efixHandle, true, 2372);
        if (patchResult.handled) return;

        HashMap<String, String> paramsMap = new HashMap<>();
        SafeCollections.put(paramsMap, "adid", adid);
        // This method pairs the click() event type with the exposure element number. Only the
        // event type separates it from reportSplashExposure.
        EventTracker.getInstance().click().append(PAGE_SN, PAGE_SN_SPLASH).append(PAGE_EL_SN, EL_SN_SPLASH_EXPOSURE).appendAll(paramsMap).track();
    }

    public static void reportSplashTiming(long time) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{time}, null, efixHandle, true, 2374);
        if (patchResult.handled) return;

        HashMap<String, String> tags = new HashMap<>();
        // Tags map strings to strings, so the scene is passed as the string "2". The measured
        // values go in a separate map of floats.
        SafeCollections.put(tags, "scene", "2");
        HashMap<String, Float> values = new HashMap<>();
        // The long is narrowed to float. A float holds whole numbers exactly only up to
        // 16,777,216, so larger durations are rounded.
        SafeCollections.put(values, "time_consuming", (float) time);
        PmmReportUtil.reportFloatEvent(91276, tags, values);
    }

}
