/*
 * Sends permission-authorisation tracking events. Three entry points build the same
 * "app_authorize" event and differ only in where page_sn comes from: a request activity's page
 * context, a value passed in, or an activity's query parameters. An android_id field is added only
 * while a flow-control gate is on. trackImpression sends impression or click events and copies the
 * request activity's page context into them.
 */
package com.valdanor.pinduoduo.permission.compat;

import android.app.Activity;
import android.content.Context;

import com.melvetor.android.common.interfaces.ParamsProvider;
import com.melvetor.android.common.stat.EventStat;
import com.melvetor.android.common.stat.util.NewEventTrackerUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeAccess;
import com.valdanor.pinduoduo.common.track.EventTrackSafetyUtils;
import com.valdanor.pinduoduo.permission.request.PermissionRequestActivity;
import com.valdanor.pinduoduo.phoneinfo.PhoneInfo;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.util.ActivityUtils;

import java.util.Map;

public class PermissionTracker {
    /**
     * Checked again on every event, so the gate can change between calls; it defaults to true.
     */
    private static boolean isAndroidIdTrackingEnabled() {
        return AbTestManager.getAbTest().isFlowControl("an_permission_android_id_6380", true);
    }

    public static void trackAuthorizeForActivity(PermissionRequestActivity permissionRequestActivity, String feature, int isAuthorize) {
        // Takes page_sn from the request activity's page context, then delegates to
        // trackAuthorize.
        String pageSn = SafeAccess.get(permissionRequestActivity.getPageContext(), "page_sn");
        trackAuthorize(pageSn, feature, isAuthorize);
    }

    public static void trackAuthorize(String pageSn, String feature, int isAuthorize) {
        // Uses the application context, so no activity is needed.
        Context context = NewBaseApplication.getContext();
        EventTrackSafetyUtils.Builder builder = NewEventTrackerUtils.with(context)
                .op(EventStat.EventOp.EVENT)
                .subOp("app_authorize")
                .append("page_sn", pageSn)
                .append("feature", feature)
                .append("is_authorize", Integer.toString(isAuthorize));
        if (isAndroidIdTrackingEnabled()) {
            // The second argument is a fixed class-name string, the same one
            // trackAuthorizeFromPage passes.
            builder.append("android_id",
                    PhoneInfo.getPhoneInfo(context,
                            "com.valdanor.pinduoduo.permission.utils.PermissionTrackUtil"));
        }
        builder.track();
    }

    public static void trackAuthorizeFromPage(Activity activity, String feature, int isAuthorize) {
        // An invalid activity sends no event.
        if (!ActivityUtils.isValid(activity)) {
            return;
        }
        // Activities that do not implement ParamsProvider send nothing; page_sn comes from their
        // query parameters.
        if (activity instanceof ParamsProvider) {
            ParamsProvider paramsProvider = (ParamsProvider) activity;
            Map<String, String> pageParams = paramsProvider.getQueryParams();
            String pageSn = SafeAccess.get(pageParams, "page_sn");
            EventTrackSafetyUtils.Builder builder = NewEventTrackerUtils.with(activity)
                    .op(EventStat.EventOp.EVENT)
                    .subOp("app_authorize")
                    .append("page_sn", pageSn)
                    .append("feature", feature)
                    .append("is_authorize", Integer.toString(isAuthorize));
            if (isAndroidIdTrackingEnabled()) {
                builder.append("android_id",
                        PhoneInfo.getPhoneInfo(activity,
                                "com.valdanor.pinduoduo.permission.utils.PermissionTrackUtil"));
            }
            builder.track();
        }
    }

    public static void trackImpression(Context context, boolean isImp, boolean isAuthorize) {
        EventTrackSafetyUtils.Builder builder = EventTrackSafetyUtils.with(context);
        // isAuthorize matters only for clicks; for impressions it is ignored. The element number
        // for a click depends on whether access was granted.
        if (isImp) {
            builder.impr().pageElSn(719792);
        } else {
            builder.click().pageElSn(isAuthorize ? 719793 : 719794);
        }
        // Page parameters are added only when the context is a PermissionRequestActivity; other
        // contexts send the event without them.
        if (context instanceof PermissionRequestActivity) {
            Map<String, String>  pageContext = ((PermissionRequestActivity) context).getPageContext();
            // An empty page context gets a default page_sn before its entries are copied.
            if (SafeAccess.size(pageContext) == 0) {
                SafeAccess.put(pageContext, "page_sn", "10023");
            }
            // Every page-context entry becomes an event parameter under its own key.
            for (Map.Entry<String, String> entry : pageContext.entrySet()) {
                builder.append(entry.getKey(), entry.getValue());
            }
        }
        builder.track();
    }
}
