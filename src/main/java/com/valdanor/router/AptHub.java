/*
 * Holds the router's static lookup tables: route type to activity class name, interceptor tables,
 * and two-way maps between type and URL. The static initializer fills the route table once, when
 * the class is first used, so callers such as Router.hasRoute always see it complete. Writes and
 * most reads go through SafeCollections. The type and URL maps are private and are read only
 * through getRouterUrl, getRouterType and containsType.
 */
package com.valdanor.router;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AptHub {
    // 路由表
    static final Map<String, String> routeTable = new TypeNodeMap(512);
    // 拦截器表 target --> interceptor
    static final Map<String, String> interceptorTable = new HashMap<>(16);
    // 拦截器实例
    static final Map<String, RouteInterceptor> interceptorInstances = new HashMap<>();
    // Target 和Interceptor映射
    static final Map<String, List<String>> targetInterceptorsTable = new LinkedHashMap<>(256);
    // type --> url
    private static final Map<String, String> sTypeUrlTable = new HashMap<>(512);
    // url --> type
    private static final Map<String, String> sUrlTypeTable = new HashMap<>(512);

    static {
        // Runs once on class load, before any static method of this class returns, so routeTable
        // is already filled for any lookup.
        initRouter();
    }

    public static List<String> getSiblingsRouteType(String jump) {
        // Returns whatever TypeNodeMap.getTypeNode yields for the jump key.
        return ((TypeNodeMap) routeTable).getTypeNode(jump);
    }

    private static void addTargetInterceptor(String target, String interceptor) {
        // The list for a target is created on its first interceptor, and later calls append to it,
        // so adding the same interceptor twice stores it twice.
        List<String> interceptors = SafeCollections.get(targetInterceptorsTable, target);
        if (interceptors == null) {
            interceptors = new LinkedList<>();
            SafeCollections.put(targetInterceptorsTable, target, interceptors);
        }
        interceptors.add(interceptor);
    }

    private static void putTypeAndUrl(String type, String url) {
        // Each direction is first-write-wins and skips empty keys; a null lookup counts as absent.
        // For example, putTypeAndUrl("a","u1") then putTypeAndUrl("a","u2") leaves type a mapped
        // to u1, while u2 is new and maps back to a, so getRouterType("u2") returns "a".
        if (!TextUtils.isEmpty(type)
                && SafeCollections.get(sTypeUrlTable, type) == null) {
            SafeCollections.put(sTypeUrlTable, type, url);
        }
        if (!TextUtils.isEmpty(url)
                && SafeCollections.get(sUrlTypeTable, url) == null) {
            SafeCollections.put(sUrlTypeTable, url, type);
        }
    }

    public static String getRouterUrl(String type) {
        return SafeCollections.get(sTypeUrlTable, type);
    }

    public static String getRouterType(String url) {
        return SafeCollections.get(sUrlTypeTable, url);
    }

    public static boolean containsType(String type) {
        // Checks the key directly instead of going through SafeCollections like the other getters.
        return sTypeUrlTable.containsKey(type);
    }

    private static void initRouter() {
        // Several types are aliases for one class name. For example, "setting" and
        // "settings_activity" both resolve to SettingsActivity, as do "feedback" and
        // "feedback_activity", so a lookup by either gives the same target.
        SafeCollections.put(routeTable, "home", "com.valdanor.deliver.MainActivity");
        SafeCollections.put(routeTable, "mall_task", "com.valdanor.deliver.assignment.mall.ui.MallAssignmentActivity");
        SafeCollections.put(routeTable, "mall_task_search", "com.valdanor.deliver.assignment.mall.ui.MallTaskSearchActivity");
        SafeCollections.put(routeTable, "building_aggregate_detail", "com.valdanor.deliver.assignment.ui.BuildingAggDetailActivity");
        SafeCollections.put(routeTable, "image_browser", "com.valdanor.deliver.assignment.ui.PicturePagerActivity");
        SafeCollections.put(routeTable, "search_community_page", "com.valdanor.deliver.assignment.ui.SearchCommunityActivity");
        SafeCollections.put(routeTable, "task_search", "com.valdanor.deliver.assignment.ui.TaskSearchActivity");
        SafeCollections.put(routeTable, "task_search_activity", "com.valdanor.deliver.assignment.ui.TaskSearchActivity");
        SafeCollections.put(routeTable, "trans_community_page", "com.valdanor.deliver.assignment.ui.TransCommunityActivity");
        SafeCollections.put(routeTable, "unpack_check", "com.valdanor.deliver.assignment.ui.UnpackCheckActivity");
        SafeCollections.put(routeTable, "task_transfer", "com.valdanor.deliver.assignment.ui.reassign.ReassignTaskActivity");
        SafeCollections.put(routeTable, "electronic_face_sheet", "com.valdanor.deliver.home.miandan.MianDanActivity");
        SafeCollections.put(routeTable, "authentication_page", "com.valdanor.deliver.login.activity.AuthActivity");
        SafeCollections.put(routeTable, "auth_page2", "com.valdanor.deliver.login.activity.AuthActivity2");
        SafeCollections.put(routeTable, "forgot_pwd_activity", "com.valdanor.deliver.login.activity.ForgotPwdActivity");
        SafeCollections.put(routeTable, "branch_invitation", "com.valdanor.deliver.login.activity.InvitationActivity");
        SafeCollections.put(routeTable, "login_activity", "com.valdanor.deliver.login.activity.LoginActivity");
        SafeCollections.put(routeTable, "sign_up_activity", "com.valdanor.deliver.login.activity.SignUpActivity");
        SafeCollections.put(routeTable, "update_new_mobile", "com.valdanor.deliver.personal.activity.UpdateMobileActivity");
        SafeCollections.put(routeTable, "check_station_info", "com.valdanor.deliver.perfactInfo.CheckStationInfoActivity");
        SafeCollections.put(routeTable, "station_info", "com.valdanor.deliver.perfactInfo.CheckStationInfoActivity");
        SafeCollections.put(routeTable, "perfect_info_page", "com.valdanor.deliver.perfactInfo.PerfactInfoActivity");
        SafeCollections.put(routeTable, "feedback", "com.valdanor.deliver.personal.activity.FeedbackActivity");
        SafeCollections.put(routeTable, "feedback_activity", "com.valdanor.deliver.personal.activity.FeedbackActivity");
        SafeCollections.put(routeTable, "modify_mobile_or_password_activity", "com.valdanor.deliver.personal.activity.ModifyMobileOrPasswordActivity");
        SafeCollections.put(routeTable, "personal_info_activity", "com.valdanor.deliver.personal.activity.PersonalInfoActivity");
        SafeCollections.put(routeTable, "setting", "com.valdanor.deliver.personal.activity.SettingsActivity");
        SafeCollections.put(routeTable, "settings_activity", "com.valdanor.deliver.personal.activity.SettingsActivity");
        SafeCollections.put(routeTable, "station_offer_activity", "com.valdanor.deliver.personal.activity.StationOfferActivity");
        SafeCollections.put(routeTable, "update_mobile", "com.valdanor.deliver.personal.activity.UpdateMobileActivity");
        SafeCollections.put(routeTable, "printer_manager", "com.valdanor.deliver.printer.PrinterManagerActivity");
        SafeCollections.put(routeTable, "printer_setting", "com.valdanor.deliver.printer.PrinterSettingActivity");
        SafeCollections.put(routeTable, "schedule_order", "com.valdanor.deliver.schedule.ScheduleOrderActivity");
        SafeCollections.put(routeTable, "schedule_order_search", "com.valdanor.deliver.schedule.ScheduleSearchActivity");
        SafeCollections.put(routeTable, "qrcode_scanning", "com.valdanor.deliver.station.ScanBindActivity");
        SafeCollections.put(routeTable, "web_activity", "com.valdanor.deliver.web.WebActivity");
        SafeCollections.put(routeTable, "custom_camera", "com.valdanor.foundation.basekit.camera.CustomCameraActivity");
    }
}
