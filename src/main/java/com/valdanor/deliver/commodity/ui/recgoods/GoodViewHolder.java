/*
 * Binds one recommended goods item into a cell of a two-column grid and opens that item's page
 * when the cell is tapped. bindGoods picks the left or right column from the item's position. It
 * then fills in the name, a price whose integer part is drawn larger, the image, the icon and text
 * tag rows, and a sales tip that is shown only when isTipFitOneLine says it fits. A tap goes
 * through onItemClick to openGoodsPage, which builds jump URLs from the static goodsJumpUrl and
 * the goods id. The referrer and extraParams given to the constructor are reported to GoodsTracker
 * when the jump utility calls back.
 */
package com.valdanor.deliver.commodity.ui.recgoods;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.commodity.entity.RecommendResponse;
import com.valdanor.deliver.commodity.tracker.GoodsTracker;
import com.valdanor.deliver.commodity.ui.icon.RecIconTagContainer;
import com.valdanor.deliver.commodity.ui.text.RecTextTagContainer;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.ui.widget.RatioRoundedImageView;

import java.util.HashMap;
import java.util.Map;

public class GoodViewHolder extends RecyclerView.ViewHolder {
    private static final int sidePadding = ScreenUtil.dip2px(8);// 商品区域外侧和底部的 padding，8dp
    private static final int smallPadding = ScreenUtil.dip2px(3.5f);// 左右两个商品区域中间一侧的 padding，3.5dp
    /**
     * Static, so one value serves every holder; while it is empty, taps only log and never
     * navigate.
     */
    public static String goodsJumpUrl = "";

    private RatioRoundedImageView goodsImage;//商品的图片
    private TextView nameView;//商品的名字
    private TextView priceContainer;//价格的容器
    private TextView priceView;//价格的文字
    private TextView tipView;//商品销量提示
    private RecIconTagContainer iconTagContainer;//图标标签容器
    private RecTextTagContainer textTagContainer;//文字标签容器
    private View leftSpacer;//Visible for items in the left column.
    private View rightSpacer;//Visible for items in the right column.
    private View contentLayout;//It contains all the content views.

    /**
     * Both are replaced in the constructor; extraParams then refers to the caller's own map, so
     * later changes to that map show up in click reports.
     */
    private String referrer = "";
    private Map<String, String> extraParams = new HashMap<>();

    public GoodViewHolder(View itemView, String referrer, Map<String, String> extraParams) {
        super(itemView);
        this.referrer = referrer;
        this.extraParams = extraParams;
        goodsImage = itemView.findViewById(R.id.iv_goods_icon);
        nameView = itemView.findViewById(R.id.tv_goods_name);
        priceContainer = itemView.findViewById(R.id.price_container);
        priceView = itemView.findViewById(R.id.tv_goods_price);
        tipView = itemView.findViewById(R.id.tv_tip_area);
        iconTagContainer = itemView.findViewById(R.id.icon_tag_container);
        textTagContainer = itemView.findViewById(R.id.text_tag_container);
        leftSpacer = itemView.findViewById(R.id.icon_left_spacer);
        rightSpacer = itemView.findViewById(R.id.icon_right_spacer);
        contentLayout = itemView.findViewById(R.id.vg_item_container);
    }

    /**
     * @param headerGuideCount  引导区域的商品数量，不为 0 时额外加 1 参与左右列的计算
     */
    public void bindGoods(RecommendResponse.Goods goods, int guideDataPosition, int headerGuideCount) {
        // Example: with headerGuideCount 0 and guideDataPosition 0, guidePosition is 1, so (1 - 1)
        // % 2 is 0 and the cell goes in the left column; position 1 gives 2, which goes right.
        // With 3 guide items the count becomes 4, so position 0 gives 5, which also goes left.
        headerGuideCount = headerGuideCount == 0 ? 0 : headerGuideCount + 1;
        int guidePosition = guideDataPosition + 1 + headerGuideCount;
        boolean isOdd = ((guidePosition - 1) % 2) == 0;
        if (isOdd) {
            SafeCollections.setVisibility(leftSpacer, View.VISIBLE);
            SafeCollections.setVisibility(rightSpacer, View.GONE);
            // The outer edge gets the full 8dp and the edge facing the other column gets 3.5dp, so
            // the gap between columns is about 7dp.
            contentLayout.setPadding(sidePadding, 0, smallPadding, sidePadding);
        } else {
            SafeCollections.setVisibility(rightSpacer, View.VISIBLE);
            SafeCollections.setVisibility(leftSpacer, View.GONE);
            contentLayout.setPadding(smallPadding, 0, sidePadding, sidePadding);
        }

        if (!TextUtils.isEmpty(goods.goodsName)) {
            SafeCollections.setText(nameView, goods.goodsName);
        } else {
            // The name is cleared explicitly because a recycled holder would otherwise keep the
            // previous item's name.
            SafeCollections.setText(nameView, "");
        }

        // The price row is hidden first and made visible only after the spans are applied, so an
        // empty or failing price leaves a blank space of the same height.
        priceContainer.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(goods.priceInfo)) {
            try {
                // Example: for "12.90" dotIndex is 2, so "12" is drawn at 17dp and ".90" at 13dp;
                // for "12" with no dot the whole text is 17dp and the second span covers the empty
                // range 2..2.
                int dotIndex = goods.priceInfo.indexOf(".");
                if (dotIndex == -1) {
                    dotIndex = goods.priceInfo.length();
                }
                SpannableStringBuilder priceText = new SpannableStringBuilder(goods.priceInfo);
                priceText.setSpan(new AbsoluteSizeSpan(17, true), 0, dotIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                priceText.setSpan(new AbsoluteSizeSpan(13, true), dotIndex, goods.priceInfo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                priceView.setText(priceText);

                priceContainer.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                SafeCollections.setText(priceView, "");
            }
        } else {
            SafeCollections.setText(priceView, "");
        }
        // Ratio 1.0 makes the image square; only the two top corners are rounded, by sidePadding.
        goodsImage.setRatio(1.0f);
        goodsImage.setCornerRadius(sidePadding, sidePadding, 0, 0);

        if (!TextUtils.isEmpty(goods.thumbUrl)) {
            goodsImage.setVisibility(View.VISIBLE);
            GlideUtils.with(itemView.getContext())
                    .load(goods.thumbUrl)
                    .into(goodsImage);
        } else {
            // INVISIBLE rather than GONE keeps the square space so rows stay aligned.
            goodsImage.setVisibility(View.INVISIBLE);
        }

        if (goods.iconTagList != null && SafeCollections.size(goods.iconTagList) > 0) {
            iconTagContainer.setData(goods.iconTagList);
            iconTagContainer.setVisibility(View.VISIBLE);
        } else {
            // The icon row collapses when it has no tags, while the text tag row below stays
            // INVISIBLE so its height is still reserved.
            iconTagContainer.setVisibility(View.GONE);
        }

        if (goods.textTagList != null && SafeCollections.size(goods.textTagList) > 0) {
            textTagContainer.setData(goods.textTagList);
            textTagContainer.setVisibility(View.VISIBLE);
        } else {
            textTagContainer.setVisibility(View.INVISIBLE);
        }

        // The tip is hidden whenever the price plus the tip would be too wide for one line in the
        // cell.
        if (!TextUtils.isEmpty(goods.salesTip) && isTipFitOneLine(goods)) {
            SafeCollections.setText(tipView, goods.salesTip);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind and captures this bind's goods, so a recycled cell
        // opens the item it currently shows.
        itemView.setOnClickListener(view -> {
            // 点击事件处理
            onItemClick(goods, view);
        });

    }

    private void onItemClick(RecommendResponse.Goods goods, View view) {
        openGoodsPage(itemView.getContext(), goods, extraParams);
    }

    /**
     * 跳转商品详情页
     */
    private void openGoodsPage(final Context context, final RecommendResponse.Goods goods, Map<String, String> extraParams) {
        if (TextUtils.isEmpty(goodsJumpUrl)) {
            PLog.i("GoodViewHolder", "sGoodsJumpUrl is empty");
            return;
        }
        // Example: with goodsJumpUrl "goods.html" and goodsId 42, the first URL ends in
        // "/goods.html?goods_id=42", rawJumpUrl is "goods.html?goods_id=42", and the third becomes
        // "/pages/tea/tea?src=goods.html%3Fgoods_id%3D42&specialUrl=1", because
        // appendQueryParameter percent-encodes the nested URL.
        String pddAppJumpUrl = Uri.parse("pinduoduo://com.valdanor.pinduoduo/" + goodsJumpUrl)
                .buildUpon().appendQueryParameter("goods_id", String.valueOf(goods.goodsId))
                .toString();
        String rawJumpUrl = Uri.parse(goodsJumpUrl)
                .buildUpon().appendQueryParameter("goods_id", String.valueOf(goods.goodsId))
                .toString();
        String pddWechatAppLetJumpUrl = Uri.parse("/pages/tea/tea")
                .buildUpon().appendQueryParameter("src", rawJumpUrl).appendQueryParameter("specialUrl", "1")
                .toString();
        PLog.i("GoodViewHolder", "processItemOnclick, goodsId: " + goods.goodsId + ", goodsName: " + goods.goodsName +
                ", \nrawJumpUrl: " + rawJumpUrl + ", \npddAppJumpUrl: " + pddAppJumpUrl + ", \npddWechatAppLetJumpUrl: " + pddWechatAppLetJumpUrl);
        // The callback's string is forwarded to GoodsTracker as the package name, along with the
        // goods id as text and this holder's referrer and extraParams.
        JumpOutUtils.jumpToPddOrMiniProgram(context, pddAppJumpUrl, pddWechatAppLetJumpUrl, "recGoods", new Consumer2<String>() {
            @Override
            public void accept(String value) {
                //回传值处理
                reportGoods(value);
            }

            public void reportGoods(String packageName) {
                GoodsTracker.reportGoodsEvent(goods.goodsId + "", packageName, referrer, extraParams);
            }
        });

    }

    private boolean isTipFitOneLine(RecommendResponse.Goods goods) {
        // When this A/B flag is on, no measuring is done and the tip is always allowed.
        if (AbTestManager.getBoolean("ab_pro_sale_tip_show_14400", false)) {
            return true;
        }
        boolean isAvailable = true;
        try {
            Paint paint = new Paint();
            // Half the screen after 39dp of outer spacing, minus 16dp of inner padding. For
            // example, on a 1080px display where 39dp is 117px and 16dp is 48px, this is (1080 -
            // 117) / 2 - 48 = 433px.
            int maxWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(39)) / 2 - ScreenUtil.dip2px(16);
            int textWidth = 0;
            if (!TextUtils.isEmpty(goods.priceInfo)) {
                textWidth += ScreenUtil.dip2px(2);//“¥”和数字之间的间距
                paint.setTextSize(ScreenUtil.dip2px(12));
                textWidth += (int) paint.measureText("¥");//计算前面¥的宽度
                int index = goods.priceInfo.indexOf(".");
                if (index == -1) {
                    index = goods.priceInfo.length();
                }
                paint.setTextSize(ScreenUtil.dip2px(17));
                // The price is measured the same way bindGoods draws it: the part before the dot
                // at 17dp and the rest at 13dp, plus a 12dp "¥" and a 2dp gap.
                textWidth += (int) paint.measureText(goods.priceInfo.substring(0, index));
                if (index != goods.priceInfo.length()) {
                    paint.setTextSize(ScreenUtil.dip2px(13));
                    textWidth += (int) paint.measureText(goods.priceInfo.substring(index, goods.priceInfo.length()));
                }
            }
            if (!TextUtils.isEmpty(goods.salesTip)) {
                textWidth += ScreenUtil.dip2px(3);//tip和价格之间的距离
                paint.setTextSize(ScreenUtil.dip2px(13));
                textWidth += (int) paint.measureText(goods.salesTip);
            }
            textWidth += ScreenUtil.dip2px(1);//预留 1dp
            textWidth += ScreenUtil.dip2px(41);//右侧预留 41dp
            // The total also includes the fixed 1dp and 41dp reserves; a sum over maxWidth rejects
            // the tip.
            if (textWidth > maxWidth) {
                isAvailable = false;
            }
        } catch (Exception e) {
            // If measuring throws, isAvailable stays true and the tip is still shown.
            PLog.e("GoodViewHolder", Log.getStackTraceString(e));
        }
        return isAvailable;
    }

}
