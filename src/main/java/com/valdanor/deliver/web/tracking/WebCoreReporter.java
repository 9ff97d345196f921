/*
 * Sends two kinds of web-core events through PmmReportUtil under the same report id. Each is a
 * string map with an event name and, when the Meco SDK is ready, the active core and its version.
 */
package com.valdanor.deliver.web.tracking;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.web.fastjs.FastJsInitializer;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.UrlUtils2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

import garnolix.webviewbridge.MecoCoreUtil;

public class WebCoreReporter {
    public static PatchInvoker efixTag;

    public static void reportInitFinished() {
        if (PatchProxy.proxyNoArgs(null, efixTag, true, 2669).isSupported) {
            return;
        }
        // The AB key defaults to true; on the initMecoSdk path mecoReady is already set, so only
        // the switch can suppress this event.
        if (AbTestManager.getBoolean("ab_report_meco_init_14602", true) && FastJsInitializer.isMecoReady()) {
            HashMap<String, String> payload = new HashMap<>();
            SafeCollections.put(payload, "event", "init_finished");
            SafeCollections.put(payload, "web_core", MecoCoreUtil.isMecoCore() ? "Meco" : "Android");
            SafeCollections.put(payload, "web_core_version", MecoCoreUtil.getCoreVersion());
            PmmReportUtil.reportEvent(91977, payload, new HashMap());
        }
    }

    public static void reportRepullSuccess(String pageUrl) {
        if (PatchProxy.proxy(new Object[]{pageUrl}, null, efixTag, true, 2676).isSupported) {
            return;
        }
        HashMap<String, String> payload = new HashMap<>();
        SafeCollections.put(payload, "event", "repull_success");
        // Core fields are added only after SDK setup completes, so a repull reported earlier still
        // goes out without them.
        if (FastJsInitializer.isMecoReady()) {
            SafeCollections.put(payload, "web_core", MecoCoreUtil.isMecoCore() ? "Meco" : "Android");
            SafeCollections.put(payload, "web_core_version", MecoCoreUtil.getCoreVersion());
        }
        // page_path is the URL after UrlUtils2.stripQueryString, while page_url keeps the full
        // string.
        SafeCollections.put(payload, "page_path", UrlUtils2.stripQueryString(pageUrl));
        SafeCollections.put(payload, "page_url", pageUrl);
        PmmReportUtil.reportEvent(91977, payload, new HashMap());
    }
}
