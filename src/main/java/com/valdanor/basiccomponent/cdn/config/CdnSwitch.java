package com.valdanor.basiccomponent.cdn.config;

import com.valdanor.basiccomponent.cdn.manager2.AbControlManager;
import com.valdanor.core.abtest.AbTestManager;

/**
 * Per-business switches of the CDN reports, from AB tests; a debug CdnClient turns them all on.
 */
public class CdnSwitch {

    public static boolean isCdnEnabled(int businessId) {
        return AbControlManager.forceOpen || AbTestManager.getAbTest().isFlowControl("ab_cdn_report_" + businessId, false);
    }

    /**
     * The switch of the reports sent automatically on load events.
     */
    public static boolean isAutoCdnEnabled(int businessId) {
        return AbControlManager.forceOpen || AbTestManager.getAbTest().isFlowControl("ab_cdn_auto_report_" + businessId, false);
    }
}
