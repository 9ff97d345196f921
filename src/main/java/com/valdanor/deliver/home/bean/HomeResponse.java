/*
 * Gson-mapped model of the home page response: HomeData groups user status, the shortcut menu,
 * banners, realtime and daily stats and waybill status, and the nested classes below describe each
 * section except the banners. HomeData's getters first ask the PatchProxy hook for a value, then
 * substitute a default for a missing section, so callers need no null check on the section object
 * itself. The waybill section's status code is interpreted through the constants declared in
 * WayBillInfo.
 */
package com.valdanor.deliver.home.bean;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.slider.BannerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeResponse extends BaseHttpEntity {
    @SerializedName("data")
    public HomeData data;

    /**
     * 主页数据
     */
    public static class HomeData {
        /**
         * Hook handed to PatchProxy.proxy in every getter; when the returned PatchResult is
         * accepted, its result is returned in place of the getter's own logic.
         */
        public static PatchInvoker efixTag;
        @SerializedName("user_info")//用户信息
        UserInfo userInfo;
        @SerializedName("shortcut_menu_info")//快捷菜单
        ShortcutMenuInfo shortcutMenuInfo;
        @SerializedName("banner_info")//banner轮播
        List<BannerInfo> bannerInfo;
        @SerializedName("realtime_stats_info")//实时数据
        RealtimeStatsInfo realtimeStatsInfo;
        @SerializedName("daily_stats_info")//今日数据
        DailyStatsInfo dailyStatsInfo;
        @SerializedName("waybill_info")//电子面单
        WaybillStatusInfo waybillInfo;

        public UserInfo getUserInfo() {
            PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1068);
            if (patchResult.accepted) {
                return (UserInfo) patchResult.result;
            }
            // A missing user_info yields a fresh UserInfo on each call with both flags false, and
            // the field stays null, so changes made to the returned object are not kept.
            return userInfo == null ? new UserInfo() : userInfo;
        }

        public List<BannerInfo> getBannerInfo() {
            PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1074);
            if (patchResult.accepted) {
                return (List) patchResult.result;
            }
            // Same for banners: an absent list gives a new empty list on every call, never stored
            // back into the field.
            return bannerInfo == null ? new ArrayList<>() : bannerInfo;
        }

        public RealtimeStatsInfo getRealtimeStatsInfo() {
            PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1075);
            if (patchResult.accepted) {
                return (RealtimeStatsInfo) patchResult.result;
            }
            // Unlike user info and banners, this default is created once and stored, so repeated
            // calls return the same object. Only the missing-section case gets an empty items
            // list; a section present in the JSON without item_list keeps items null.
            if (realtimeStatsInfo == null) {
                realtimeStatsInfo = new RealtimeStatsInfo();
                realtimeStatsInfo.items = new ArrayList<>();
            }
            return realtimeStatsInfo;
        }

        public DailyStatsInfo getDailyStatsInfo() {
            PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1076);
            if (patchResult.accepted) {
                return (DailyStatsInfo) patchResult.result;
            }
            // Same lazy, stored default as getRealtimeStatsInfo; in the default, title, detailText
            // and detailUrl remain null.
            if (dailyStatsInfo == null) {
                dailyStatsInfo = new DailyStatsInfo();
                dailyStatsInfo.items = new ArrayList<>();
            }
            return dailyStatsInfo;
        }

        public WaybillStatusInfo getWaybillInfo() {
            PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1078);
            if (patchResult.accepted) {
                return (WaybillStatusInfo) patchResult.result;
            }
            // A fresh default has statusCode 0, so isNotOpened on it returns true; like user info,
            // it is not stored.
            return waybillInfo == null ? new WaybillStatusInfo() : waybillInfo;
        }

        public ShortcutMenuInfo getShortcutMenuInfo() {
            PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1079);
            if (patchResult.accepted) {
                return (ShortcutMenuInfo) patchResult.result;
            }
            // Stored default with an empty items list, built the same way as in
            // getRealtimeStatsInfo.
            if (shortcutMenuInfo == null) {
                shortcutMenuInfo = new ShortcutMenuInfo();
                shortcutMenuInfo.items = new ArrayList<>();
            }
            return shortcutMenuInfo;
        }
    }

    /**
     * 用户信息
     */
    public static class UserInfo {
        @SerializedName("need_perfect_post_info")
        public boolean needPerfectPostInfo;//需要完善站点信息
        @SerializedName("auth_pass")
        public boolean authPass;//认证通过
    }

    /**
     * 快捷方式入口
     */
    public static class ShortcutMenuInfo {
        @SerializedName("title")
        public String title;
        @SerializedName("item_list")
        public List<ShortcutMenuItem> items;
    }

    /**
     * 快捷方式
     */
    public static class ShortcutMenuItem {
        @SerializedName("code")
        public int code;
        @SerializedName("name")
        public String name;
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("jump_type")
        public int jumpType;//跳转类型
        @SerializedName("jump_url")
        public String jumpUrl;
        @SerializedName("red_dot")
        public String redDot;
        @SerializedName("bottom_jump_link")
        public String bottomJumpLink;
        @SerializedName("bottom_applet_config")
        public String bottomAppletConfig;
        @SerializedName("data")
        public Map<String, String> extraData;
    }

    /**
     * 实时数据
     */
    public static class RealtimeStatsInfo {
        @SerializedName("title")
        public String title;
        @SerializedName("item_list")
        public List<RealtimeStatsItem> items;
    }

    public static class RealtimeStatsItem {
        @SerializedName("name")
        public String name;
        @SerializedName("value")
        public String value;
        @SerializedName("is_support_jump")
        public boolean isSupportJump;
        @SerializedName("jump_url")
        public String jumpUrl;
    }

    /**
     * 今日数据
     */
    public static class DailyStatsInfo {
        @SerializedName("title")
        public String title;
        @SerializedName("detail_text")
        public String detailText;
        @SerializedName("detail_url")
        public String detailUrl;
        @SerializedName("item_list")
        public List<DailyStatsItem> items;
    }

    public static class DailyStatsItem {
        @SerializedName("name")
        public String name;
        @SerializedName("value")
        public String value;
        @SerializedName("unit")
        public String unit;
        @SerializedName("standard_info_text")
        public String standardInfoText;
        @SerializedName("standard_info_color")
        public String standardInfoColor;
    }

    /**
     * 电子面单
     */
    public static class WaybillStatusInfo {
        @SerializedName("title")
        public String title;
        /**
         * Read by the four is* checks below against the WayBillInfo status constants.
         */
        @SerializedName("waybill_status_code")
        public int statusCode;
        @SerializedName("waybill_status_desc")
        public String statusDesc;
        @SerializedName("not_open_remind_text")//未开通的话需要提醒用户
        public String notOpenRemindText;
        @SerializedName("open_text")//开通文案
        public String openText;
        @SerializedName("balance_remind_text")//显示余额或余额不足提醒
        public String balanceRemindText;
        @SerializedName("remain_balance")//剩余电子面单数量
        public String remainBalance;
        @SerializedName("is_balance_not_enough")//剩余电子面单是否不足
        public boolean isBalanceNotEnough;
        @SerializedName("detail_url")
        public String detailUrl;

        /**
         * Each check compares statusCode with one WayBillInfo constant (0, 10, 20 or 30). A code
         * outside these makes all four return false, and an absent waybill_status_code leaves the
         * int at 0, which counts as not opened.
         */
        public boolean isOpened() {
            return statusCode == WayBillInfo.WAYBILL_STATUS_CODE_OPENED;
        }

        public boolean isNotOpened() {
            return statusCode == WayBillInfo.WAYBILL_STATUS_CODE_NOT_OPEN;
        }

        public boolean isFailed() {
            return statusCode == WayBillInfo.WAYBILL_STATUS_CODE_FAILED;
        }

        public boolean isOngoing() {
            return statusCode == WayBillInfo.WAYBILL_STATUS_CODE_ON_GOING;
        }
    }
}
