/*
 * Defines the catalogue of tracking events. EventOp gives the op label written into reports, and
 * TrackEvent pairs a page name and an op with an optional event name. TrackEvent.valueMap turns
 * one entry into the page_name, op and event parameters that EventTracker sends, and EventWrapper
 * reuses EventOp to retype an event. The ad variants share labels with their plain ops, so only
 * the enum constant, not the label, tells them apart.
 */
package com.melvetor.android.common.stat;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public interface EventStat {

    /**
     * Anything that can supply an op label; TrackEvent keeps its op as this type, and EventTracker
     * compares it by identity against EventOp constants.
     */
    interface OpLabel {
        String label();
    }

    /**
     * Each constant carries the text put under the op key in a report.
     */
    enum EventOp implements OpLabel {
        CLICK("click"),
        EVENT("event"),

        @Deprecated
        APP_ERROR("error"),

        PV("pv"),
        PERF("perf"),

        // Appears
        IMPR("impr"),
        EPV("epv"),

        // Double Click
        DBCLICK("dbclick"),
        /**
         * Same label as CLICK, so a report's op value is click for both; the ad distinction lives
         * only in the constant returned by op(), which EventWrapper.toAd sets.
         */
        CLICK_AD("click"),
        /**
         * Likewise shares the impr label with IMPR.
         */
        IMPR_AD("impr"),

        // paste
        PASTE("paste"),

        // 手势滑动
        RIGHT_SLIDE("right_slide"),
        LEFT_SLIDE("left_slide"),
        UP_SLIDE("up_slide"),
        DOWN_SLIDE("down_slide"),
        PRESS("press"),
        ;

        EventOp(String label) {
            this.label = label;
        }

        private String label;

        @Override
        public String label() {
            return label;
        }
    }

    /**
     * Each constant is built as page name, op, event name; an empty page name or event name is
     * allowed and handled in valueMap.
     */
    enum TrackEvent implements IEvent {
        // 首页-活动按钮
        OPT_ENTRY("index", EventOp.CLICK, "opt_entry_clk"),
        HOMEPAGE_QUICKENTRANCE("index", EventOp.CLICK, "icon_clk"),
        /**
         * Example of an entry with no event name: its valueMap holds page_name index and op impr,
         * and no event key.
         */
        HOMEPAGE_QUICKENTRANCE_IMPR("index", EventOp.IMPR, ""),

        // 首页-商品列表
        HOMEPAGE_PRODUCT("index", EventOp.CLICK, "goods_clk"),

        // 活动专场点击事件
        INDEX_OPT_DETAIL_CLICK("index", EventOp.CLICK, ""),
        INDEX_OPT_DETAIL_CLICK_AD("index", EventOp.CLICK_AD, ""),
        SEARCH_VIEW_ONCLICK("search_result", EventOp.EVENT, "search_view_onclick"),
        SEARCH_GOODS_CLICK("search_result", EventOp.CLICK, ""),
        SEARCH_GOODS_CLICK_AD("search_result", EventOp.CLICK_AD, ""),

        // 搜索失败, 纠错查询项的点击
        SEARCH_CORRECTED_QUERY_CLICK("search_result", EventOp.CLICK, ""),
        SEARCH_CORRECTED_QUERY_IMPR("search_result", EventOp.IMPR, ""),

        // 商城 item 点击
        SEARCH_MALL_ADS_IMPR("search_result", EventOp.IMPR_AD, ""),
        SEARCH_MALL_ADS_CLICK("search_result", EventOp.CLICK_AD, ""),

        // 热搜商品点击
        HOT_GOODS_CLICK("search_result", EventOp.CLICK, ""),

        // 搜索框点击
        SEARCH_ENTRY("search", EventOp.CLICK, "search_opt_clk"),

        // 搜索结果页item 曝光
        SEARCH_GOODS_IMPR("search_result", EventOp.IMPR, ""),
        SEARCH_GOODS_IMPR_AD("search_result", EventOp.IMPR_AD, ""),

        SEARCH_CLICK_QUERY("search_result", EventOp.CLICK, ""),

        PERSONAL_CLICK("personal", EventOp.CLICK, ""),

        ORDERS_TAB("my_order", EventOp.CLICK, "tab_clk"),
        ORDER_GOODS_EXPRESS("goods_express", EventOp.CLICK, "rec_goods_clk"),
        ORDER_CREATE_ORDER("order_checkout", EventOp.EVENT, "create_order"),

        /**
         * The empty page name is still handed to the map under page_name; the event key gets
         * user_trace.
         */
        PDD_TRACE("", EventOp.EVENT, "user_trace"),

        FAVORITELIST_GOODS_DETAIL("likes", EventOp.CLICK, ""),

        PROFILE_CLICK("personal_profile", EventOp.CLICK, ""),

        MALL_HEADER_LIKE_BTN_CLICK("mall", EventOp.CLICK, ""),

        HOMEPAGE_FOOTER("under_tab", EventOp.CLICK, "under_tab_clk"),

        OPT_GOODS_CLICK("opt", EventOp.CLICK, ""),

        OPT_GOODS_CLICK_AD("opt", EventOp.CLICK_AD, ""),

        // 活动banner商品列表
        OPT_GOODS_IMPR("opt", EventOp.IMPR, ""),
        OPT_GOODS_IMPR_AD("opt", EventOp.IMPR_AD, ""),

        SUBJECTS_TAB_CLICK("subjects", EventOp.CLICK, "subject_tab_clk"),

        LOCAL_NOTIFICATION_CLICK("", EventOp.CLICK, ""),
        LOCAL_NOTIFICATION_IMPR("", EventOp.IMPR, ""),

        CHAT_FAQ_CLICK("talk", EventOp.CLICK, "question_clk"),
        CHAT_WAIT_BTN_CLICK("talk", EventOp.CLICK, "wait_btn_clk"),
        CHAT_SEND_ORDER_INFO_CLICK("talk", EventOp.CLICK, ""),
        CHAT_SEND_GOODS_INFO_CLICK("talk", EventOp.CLICK, ""),

        // 首页-商城
        MALL_COUPON_CLICK("mall", EventOp.CLICK, ""),
        MALL_GOODS_CLICK("mall", EventOp.CLICK, "mall_goods_clk"),

        CHAT_PUSH_SHOW("", EventOp.IMPR, "chat_push_show"),
        CHAT_PUSH_CLICK("", EventOp.CLICK, "chat_push_clk"),

        //分享
        SHARE_RESULT_EVENT("", EventOp.EVENT, "share_result"),
        SHARE_BEFORE_EVENT("", EventOp.EVENT, ""),

        // 商品详情-顶部banner
        GOODS_TOP_BANNER_CLICK("goods_detail", EventOp.CLICK, "top_banner_clk"),

        GOODS_COMMENT_CLICK("goods_detail", EventOp.CLICK, "comment_btn_clk"),

        GOODS_SKU_BTN_CLICK("goods_detail", EventOp.CLICK, "sku_btn_clk"),

        GOODS_SPIKE_REMIND("goods_detail", EventOp.CLICK, ""),

        GOODS_LIKE_BTN_CLICK("goods_detail", EventOp.CLICK, ""),

        GOODS_JOIN_BTN_CLICK("goods_detail", EventOp.CLICK, "join_btn_clk"),

        GOODS_OPEN_BTN_CLICK("goods_detail", EventOp.CLICK, ""),

        GOODS_ICON_CLICK("goods_detail", EventOp.CLICK, "icon_clk"),

        GOODS_POP_BTN_CLICK("goods_detail", EventOp.CLICK, "pop_btn_clk"),

        GOODS_MAIN_IMPR("goods_detail", EventOp.IMPR, ""),

        PROMOTION_OVERFLOW_CLICK("", EventOp.CLICK, "floating_window_clk"),

        PROMOTION_BANNER_CLICK("index", EventOp.CLICK, "campaign_banner_clk"),

        CHAT_LIST_FRIENDS_CLK("new_chat_list", EventOp.CLICK, ""),

        CHAT_LIST_FRIENDS_IMPR("new_chat_list", EventOp.IMPR, ""),

        CHAT_DETAIL_FRIEND_CLK("chat_detail_friends", EventOp.CLICK, ""),

        FRIENDS_REQUEST_IMPR("my_friends", EventOp.IMPR, ""),

        FRIENDS_REQUEST_ITEM_CLK("my_friends", EventOp.CLICK, ""),

        REQUEST_ITEM_CLK("requesting_friends", EventOp.CLICK, ""),

        ADDRESS_SUGGESTION_CLK("addresses", EventOp.CLICK, ""),

        ADDRESS_LOCATION_BTN("addresses", EventOp.CLICK, ""),

        APP_START("", EventOp.EVENT, ""),
        APP_RESUME("", EventOp.EVENT, ""),
        APP_PAUSE("", EventOp.EVENT, ""),
        APP_STOP("", EventOp.EVENT, ""),

        ORDER_LIST_CANCEL_REASON("", EventOp.CLICK, ""),

        HOMEPAGE_PRODUCT_IMPR_V2("index", EventOp.IMPR, ""),

        HOMEPAGE_PRODUCT_CLICK_V2("index", EventOp.CLICK, ""),

        // 首页-商城分类点击
        MALL_GOODS_CATEGORY_CLICK("mall", EventOp.CLICK, ""),

        //卡片
        CARD_CLICK("", EventOp.CLICK, ""),

        //动态卡片沉浸式按钮点击埋点统计
        FULL_BACK_CLICK("", EventOp.CLICK, ""),

        // 双击统计
        HOMEPAGE_TAB_DBCLICK("under_tab", EventOp.DBCLICK, ""),

        /**
         * Generic entries with neither a page name nor an event name; their valueMap carries just
         * the op label plus an empty page_name, and any page or event values come from the extra
         * map that EventTracker adds after it.
         */
        GENERAL_CLICK("", EventOp.CLICK, ""),
        GENERAL_CLICK_AD("", EventOp.CLICK_AD, ""),
        GENERAL_IMPR("", EventOp.IMPR, ""),
        GENERAL_IMPR_AD("", EventOp.IMPR_AD, ""),
        GENERAL_DBCLICK("", EventOp.DBCLICK, ""),
        ;

        private String pageName;
        private String eventName;
        /**
         * Held as OpLabel, although every constant here passes an EventOp.
         */
        private OpLabel opType;

        TrackEvent(String pageName, OpLabel opType, String eventName) {
            this.pageName = pageName;
            this.opType = opType;
            this.eventName = eventName;
        }

        @Override
        public Map<String, String> valueMap() {
            // A fresh HashMap is built on each call, so EventWrapper can add op and sub_op to it
            // without altering shared enum state.
            Map<String, String> mapResult = new HashMap<>();
            SafeCollections.put(mapResult, "page_name", pageName);
            // Uses the label, so CLICK_AD entries report op click.
            SafeCollections.put(mapResult, "op", opType.label());
            // PV always reports event page_show and ignores eventName; otherwise event is set only
            // when eventName is non-empty. Example: HOMEPAGE_PRODUCT gives page_name index, op
            // click, event goods_clk.
            if (EventOp.PV.equals(opType)) {
                SafeCollections.put(mapResult, "event", "page_show");
            } else if (!TextUtils.isEmpty(eventName)){
                SafeCollections.put(mapResult, "event", eventName);
            }

            return mapResult;
        }

        @Override
        public String value() {
            // May be empty for entries without an event name.
            return eventName;
        }

        @Override
        public OpLabel op() {
            return opType;
        }
    }

}
