/*
 * Builds page-view statistics. reportPageStats turns the current and referring URLs and class
 * names into an event map and sends it through PmmReportUtil. getReferParams separately derives
 * where an activity was launched from: the referrer, whether it is external, and a launch scene.
 * getCurrentPageName reads the top of PageStackManager's stack. Missing data yields empty strings
 * or maps, and reporting errors are logged, not thrown.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.entity.PageStackItem;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageStatsUtil {

    public static void reportPageStats(String realUrl, String referrepUrl, String className, String referClassName, Map<String, String> extras) {
        try {
            HashMap<String, String> event = new HashMap<>();
            HashMap<String, String> ploy = new HashMap<>();
            // 添加Url
            if (!TextUtils.isEmpty(realUrl)) {
                Uri curUri = Uri.parse(realUrl);
                String path = curUri.getPath();
                String scheme = curUri.getScheme();
                event.put("android_page_name", path);
                if (!TextUtils.isEmpty(scheme)) {
                    ploy.put("url", realUrl);
                }
            }
            // Only the exact simple class name "WebActivity" marks the page as H5; any other class
            // name reports "0".
            event.put("is_h5", TextUtils.equals(className, "WebActivity") ? "1" : "0");
            if (!TextUtils.isEmpty(referrepUrl)) {
                Uri curUri = Uri.parse(referrepUrl);
                String path = curUri.getPath();
                event.put("refer_page_name", path);
            }
            event.put("class_name", className);
            event.put("refer_class_name", referClassName);
            if (extras != null) {
                event.putAll(extras);
            }
            PmmReportUtil.reportEvent(92496, event, ploy);
        } catch (Exception e) {
            PLog.e("PageStatsUtil", e);
        }
    }

    /**
     * The last element of the page stack is treated as the top. An empty stack, a null item or a
     * reference that returns no activity gives an empty string.
     */
    public static String getCurrentPageName() {
        List<PageStackItem> pageStack = PageStackManager.getInstance().getPageStack();
        if (SafeCollections.size(pageStack) > 0) {
            PageStackItem top = SafeCollections.get(pageStack, SafeCollections.size(pageStack) - 1);
            if (top != null && top.activity != null) {
                Activity realTopActivity = top.activity.get();
                if (realTopActivity != null && realTopActivity.getClass() != null) {
                    return realTopActivity.getClass().getSimpleName();
                }
            }
        }
        return "";
    }

    public static Map<String, String> getReferParams(Activity activity) {
        Map<String, String> params = new HashMap<>();
        // The switch defaults to false; when it is turned on, no referrer parsing is done and an
        // empty map is returned.
        if (AbTestManager.getBoolean("ab_abort_parse_refer_15202", false)) {
            return params;
        }

        if (activity != null) {
            Intent intent;
            Uri referrer = null;
            intent = activity.getIntent();
            // Activity.getReferrer exists only from API 22, so older devices always take the
            // null_refer branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                referrer = activity.getReferrer();
            }
            if (referrer != null) {
                SafeCollections.put(params, "android_refer_source", referrer.toString());
                // from_external comes from a substring check of the referrer against this app's
                // package name, so a referrer that contains the name anywhere counts as internal
                // ("0").
                if (!referrer.toString().contains(PddActivityThread.getApplication().getPackageName())) {
                    SafeCollections.put(params, "from_external", "1");
                } else {
                    SafeCollections.put(params, "from_external", "0");
                }
                SafeCollections.put(params, "android_refer_host", referrer.getHost());
            } else {
                SafeCollections.put(params, "android_refer_source", "null_refer");
            }
            SafeCollections.put(params, "android_refer_scene", getReferScene(intent, referrer));
        }
        return params;
    }

    /**
     * The checks run in order and the first match wins. A launcher intent reports "launcher" even
     * if it also carries the history flag, and a referrer containing "push" wins over both flags.
     */
    private static String getReferScene(Intent intent, Uri referrer) {
        if (isLauncherIntent(intent)) {
            return "launcher";
        }

        if (referrer != null && referrer.toString().contains("push")) {
            return "push";
        }

        if (intent != null) {
            int flag = intent.getFlags();

            if ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & flag) != 0) {
                return "recent_apps";
            }
            if ((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & flag) != 0) {
                return "brought_to_front";
            }
        }

        return "unknown";
    }

    /**
     * Both ACTION_MAIN and CATEGORY_LAUNCHER are required; a MAIN intent without categories is not
     * counted as a launcher start.
     */
    private static boolean isLauncherIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Set<String> categories = intent.getCategories();
            if (SafeCollections.isEqual(Intent.ACTION_MAIN, action) && categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                return true;
            }
        }
        return false;
    }
}
