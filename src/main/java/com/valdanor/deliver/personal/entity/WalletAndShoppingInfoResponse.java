/*
 * Parses the wallet and shopping payload for the personal page: wallet balances, an alert bar,
 * goods guide entries, a stripe banner and a list of items. All money amounts are strings and are
 * shown unchanged. PersonalInfoViewHolder reads walletInfo, stripeInfo and itemList, and the tag
 * lists feed TextTagContainer and IconTagContainer. StripeInfo is nested inside Data, while the
 * other classes sit directly in the outer class, so their qualified names differ.
 */
package com.valdanor.deliver.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 钱包及购物信息
 */
public class WalletAndShoppingInfoResponse extends BaseHttpEntity {

    /**
     * Left null when the body has no data object; PersonalInfoViewHolder then falls back to its
     * last or default balances.
     */
    public Data data;

    /**
     * Top-level payload; any of its parts may be missing, and the view holder checks each one
     * before use.
     */
    public static class Data {
        /**
         * 钱包信息
         */
        @SerializedName("wallet_info")
        public WalletInfo walletInfo;

        /**
         * 提示条
         */
        @SerializedName("alert_info")
        public AlertInfo alertInfo;

        /**
         * 帮推信息
         */
        @SerializedName("goods_guide_info")
        public List<GoodsGuideInfo> goodsGuideInfoList;

        /**
         * 条纹信息
         */
        @SerializedName("stripe_info")
        public StripeInfo stripeInfo;

        /**
         * 商品列表
         */
        @SerializedName("item_list")
        public List<ItemInfo> itemList;

        /**
         * Referenced as WalletAndShoppingInfoResponse.Data.StripeInfo, unlike the sibling types
         * declared in the outer class; the banner is shown only when showFlag is true.
         */
        public static class StripeInfo {

            /**
             * 条纹文案
             */
            @SerializedName("text")
            public String text;

            /**
             * 是否展示
             */
            @SerializedName("show_flag")
            public boolean showFlag;

            /**
             * 跳转地址
             */
            @SerializedName("jump_url")
            public String jumpUrl;

        }
    }

    /**
     * Amounts are strings such as "12.30" that the view holder writes straight into its text
     * views; showFlag hides the wallet area, but the amounts are still set.
     */
    public static class WalletInfo {
        /**
         * 可提现余额
         */
        @SerializedName("available_balance")
        public String availableBalance;

        /**
         * 今日结算
         */
        @SerializedName("today_income")
        public String todayIncome;

        /**
         * 总余额
         */
        @SerializedName("total_balance")
        public String totalBalance;

        /**
         * 提现描述文案
         */
        @SerializedName("withdraw_content")
        public String withdrawContent;

        /**
         * 是否展示钱包
         */
        @SerializedName("show_flag")
        public boolean showFlag;

        /**
         * 跳转链接
         */
        @SerializedName("jump_url")
        public String jumpUrl;
    }

    public static class AlertInfo {
        /**
         * 标题
         */
        @SerializedName("title")
        public String title;

        /**
         * 文案
         */
        @SerializedName("text")
        public String text;

        /**
         * 是否展示
         */
        @SerializedName("show_flag")
        public boolean showFlag;

        /**
         * 跳转链接
         */
        @SerializedName("jump_url")
        public String jumpUrl;
    }

    /**
     * One guide entry; showType, privilege and actionType are raw ints with no constants here, so
     * their meaning lives with whatever renders them.
     */
    public static class GoodsGuideInfo {

        /**
         * 显示形式
         */
        @SerializedName("show_type")
        public int showType;

        @SerializedName("scene")
        public String scene;

        /**
         * 事项级别
         */
        @SerializedName("privilege")
        public int privilege;

        /**
         * 事项内容
         */
        @SerializedName("material_content")
        public MaterialContent materialContent;

        /**
         * app内跳转还是h5
         */
        @SerializedName("action_type")
        public int actionType;

        /**
         * 是否显示
         */
        @SerializedName("show")
        public boolean show;

        /**
         * 跳转地址信息
         */
        @SerializedName("action_link")
        public String actionLink;

        /**
         * 底部操作区跳转地址
         */
        @SerializedName("bottom_action_link")
        public String bottomActionLink;

        /**
         * 操作区小程序链接
         */
        @SerializedName("bottom_applet_config")
        public String bottomAppletConfig;
    }

    /**
     * Display content of a guide entry, with price and activity kept as preformatted strings.
     */
    public static class MaterialContent {

        /**
         * 商品标题
         */
        @SerializedName("title")
        public String title;
        /**
         * 商品主图
         */
        @SerializedName("img_url")
        public String imgUrl;

        /**
         * 商品价格
         */
        @SerializedName("price")
        public String price;

        /**
         * 商品活动
         */
        @SerializedName("activity")
        public String activity;

        /**
         * The element type TextTagContainer.setData takes.
         */
        @SerializedName("text_tag_list")
        public List<TextTag> textTagList;

        /**
         * The element type IconTagContainer.setData takes.
         */
        @SerializedName("icon_tag_list")
        public List<IconTag> iconTagList;

    }

    /**
     * An icon tag image, with its size given as plain ints taken from the JSON.
     */
    public static class IconTag {
        /**
         * icon 地址
         */
        @SerializedName("url")
        public String url;
        /**
         * icon code
         */
        @SerializedName("code")
        public String code;
        /**
         * icon 宽度
         */
        @SerializedName("width")
        public int width;
        /**
         * icon 高度
         */
        @SerializedName("height")
        public int height;
    }

    /**
     * A text tag drawn over an optional background image described by url, code, width and height.
     */
    public static class TextTag {
        /**
         * 文字
         */
        @SerializedName("text")
        public String text;
        /**
         * 文字颜色
         */
        @SerializedName("text_color")
        public String textColor;

        /**
         * 背景地址
         */
        @SerializedName("url")
        public String url;

        /**
         * 背景code
         */
        @SerializedName("code")
        public String code;

        /**
         * 背景宽度
         */
        @SerializedName("width")
        public int width;
        /**
         * 背景高度
         */
        @SerializedName("height")
        public int height;
    }

    /**
     * One entry of itemList, the list that decides whether the goods area of the personal card is
     * shown.
     */
    public static class ItemInfo {
        /**
         * 图片地址
         */
        @SerializedName("icon_url")
        public String iconUrl;

        /**
         * 角标
         */
        @SerializedName("red_dot")
        public RedDot redDot;

        /**
         * 名称
         */
        @SerializedName("name")
        public String name;

        /**
         * 跳转地址
         */
        @SerializedName("jump_url")
        public String jumpUrl;

        /**
         * Free-form extra values per item; values keep whatever types the parser produced.
         */
        @SerializedName("data")
        public HashMap<String, Object> data;

        @SerializedName("code")
        public int code;
    }


    /**
     * Badge text for an item; null when the item has no red_dot.
     */
    public static class RedDot {
        /**
         * 描述文字
         */
        @SerializedName("text")
        public String text;
    }

}
