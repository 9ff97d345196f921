/*
 * Maps the recommendation reply onto fields that Gson fills from the JSON keys named in each
 * SerializedName annotation. RecommendData carries the goods page and its paging flag. Each Goods
 * carries its display data and two tag lists, and each TextTag and IconTag describes one tag.
 */
package com.valdanor.deliver.commodity.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class RecommendResponse extends BaseHttpEntity {
    /**
     * Stays null when the reply has no data key, so readers must check it before use.
     */
    @SerializedName("data")
    public RecommendData data;

    public class RecommendData {
        @SerializedName("rec_goods_list")
        public List<Goods> recGoodsList;
        /**
         * False when the key is absent, which reads the same as having no further page.
         */
        @SerializedName("has_more")
        public boolean hasMore;
        @SerializedName("goods_jump_url")
        public String goodsJumpUrl;

    }

    public class Goods {
        @SerializedName("goods_id")
        public long goodsId;
        @SerializedName("goods_name")
        public String goodsName;
        @SerializedName("price_info")
        public String priceInfo;
        /**
         * Numeric price kept alongside the priceInfo text; nothing here converts one into the
         * other.
         */
        @SerializedName("price")
        public long price;
        @SerializedName("text_tag_list")
        public List<TextTag> textTagList;
        @SerializedName("icon_tag_list")
        public List<IconTag> iconTagList;
        @SerializedName("thumb_url")
        public String thumbUrl;
        @SerializedName("sales_tip")
        public String salesTip;
        @SerializedName("shop_btn_text")
        public String shopBtnText;

    }

    /**
     * Static, unlike RecommendData and Goods, so it can be created without an enclosing
     * RecommendResponse.
     */
    public static class TextTag {
        @SerializedName("background_color")
        public String backgroundColor;
        @SerializedName("text")
        public String text;
        @SerializedName("text_color")
        public String textColor;
        @SerializedName("height")
        public int height;
        @SerializedName("width")
        public int width;
        @SerializedName("type")
        public int type;
        @SerializedName("tag_id")
        public long tagId;
        @SerializedName("link_url")
        public String linkUrl;
        /**
         * Kept as text rather than a number; neither colours nor this degree value are parsed
         * here.
         */
        @SerializedName("transparent_degree")
        public String transparentDegree;
        @SerializedName("tag_track_info")
        public String tagTrackInfo;
        @SerializedName("tag_series")
        public int tagSeries;
        @SerializedName("dynamic_tag_type")
        public int dynamicTagType;
        @SerializedName("tag_show_exclusive")
        public String tagShowExclusive;
    }

    public static class IconTag {
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("width")
        public int width;
        @SerializedName("height")
        public int height;
        @SerializedName("icon_id")
        public long iconId;
        @SerializedName("tag_track_info")
        public String tagTrackInfo;
        @SerializedName("tag_series")
        public int tagSeries;
    }
}
