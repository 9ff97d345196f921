/*
 * Draws one shopping-guide goods card and handles its click. bind first picks the divider and side
 * padding from the parity of the position. Then, if the data has an image URL, it lays the card
 * out either as an image-only banner (showType 1) or as an image with title, activity text,
 * two-size price and tag rows (showType 2). The click listener runs onItemClick and then
 * handleClick, which opens the action link in the way chosen by actionType. After that, the item's
 * scene is reported with the page source and extra params given at construction. The two padding
 * sizes are static and shared by every holder.
 */
package com.valdanor.deliver.goodsinfo.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.tracking.SceneTracker;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.deliver.personal.ui.IconTagContainer;
import com.valdanor.deliver.personal.ui.TextTagContainer;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.pinduoduo.aop_defensor.f;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.ui.widget.RatioRoundedImageView;

import java.util.HashMap;
import java.util.Map;

public class GoodsInfoViewHolder extends RecyclerView.ViewHolder {
    public static PatchInvoker patchRedirect;
    /**
     * 图片
     */
    private RatioRoundedImageView goodsImage;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * Shows materialContent.activity in showType 2.
     */
    private TextView subtitleView;
    private TextView labelView;
    /**
     * 价格
     */
    private TextView priceView;
    private TextView badgeView;
    /**
     * 商品信息区
     */
    private ConstraintLayout infoLayout;
    /**
     * 货品标识
     */
    private IconTagContainer iconTags;
    /**
     * 货品标签
     */
    private TextTagContainer textTags;
    /**
     * 分割线
     */
    private View evenDivider;
    /**
     * 分割线
     */
    private View oddDivider;
    /**
     * 两边补白大小
     */
    private static int paddingSmall, paddingLarge;
    /**
     * Inner view whose padding bind sets from the position's parity.
     */
    private View container;
    /**
     * 来源
     */
    private String pageSource;
    /**
     * Passed unchanged to SceneTracker.reportEvent on every click.
     */
    private Map<String, String> extraParams;

    static {
        // Computed once when the class loads and shared by all holders; paddingLarge also serves
        // as the image corner radius in bind.
        if (!h.a(null, patchRedirect, true, 1438).a) {
            paddingLarge = ScreenUtil.dip2px(8.0f);
            paddingSmall = ScreenUtil.dip2px(3.5f);
        }
    }

    public GoodsInfoViewHolder(final View itemView, String source, Map<String, String> extra) {
        super(itemView);
        if (h.a(new Object[]{itemView, source, extra}, this, patchRedirect, false, 1423).a) {
            return;
        }

        // The defaults are overwritten right away, so a null source or map passed in is stored as
        // null.
        this.pageSource = "";
        this.extraParams = new HashMap<>();
        this.pageSource = source;
        this.extraParams = extra;
        goodsImage = (RatioRoundedImageView) itemView.findViewById(R.id.icon);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
        labelView = (TextView) itemView.findViewById(R.id.tv_label);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        badgeView = (TextView) itemView.findViewById(R.id.tv_badge);
        infoLayout = (ConstraintLayout) itemView.findViewById(R.id.layout_info);
        iconTags = (IconTagContainer) itemView.findViewById(R.id.icon_tags);
        textTags = (TextTagContainer) itemView.findViewById(R.id.text_tags);
        evenDivider = itemView.findViewById(R.id.even_divider);
        oddDivider = itemView.findViewById(R.id.odd_divider);
        container = itemView.findViewById(R.id.container);
    }

    public void bind(final WalletAndShoppingInfoResponse.GoodsGuideInfo data, int position) {
        if (h.a(new Object[]{data, Integer.valueOf(position)}, this, patchRedirect, false, 1425).a) {
            return;
        }


        // Even positions put the large padding on the left and show evenDivider; odd positions
        // mirror this. Example: position 4 gets (large, 0, small, large) and position 5 gets
        // (small, 0, large, large).
        if (position % 2 == 0) {
            f.a(evenDivider, View.VISIBLE);
            f.a(oddDivider, View.GONE);
            container.setPadding(paddingLarge, 0, paddingSmall, paddingLarge);
        } else {
            f.a(oddDivider, View.VISIBLE);
            f.a(evenDivider, View.GONE);
            container.setPadding(paddingSmall, 0, paddingLarge, paddingLarge);
        }

        WalletAndShoppingInfoResponse.MaterialContent materialContent = data.materialContent;
        // Returning here skips both layouts and the click listener, so a recycled holder keeps the
        // views and listener from its previous bind.
        if (materialContent == null || TextUtils.isEmpty(materialContent.imgUrl)) {return;}
        //看数据类型设置UI样式
        if (data.showType == 1) {
            // The info area is hidden, so the card shows only the image.
            infoLayout.setVisibility(View.GONE);
            // imageSize is half of the display width minus a 39f margin (integer division), and
            // the ratio adds an 80f extra on top. Example: a 1080 px display with dip2px(39f)=117
            // and dip2px(80f)=240 gives imageSize (1080-117)/2=481 and a ratio of (481+240)/481 ≈
            // 1.50.
            int imageSize = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(39f)) / 2;
            float ratio = (float) (imageSize + ScreenUtil.dip2px(80f)) / (imageSize * 1.0f);
            goodsImage.setRatio(ratio);
            // All four corners are rounded here, while showType 2 passes 0 for the last two.
            goodsImage.setCornerRadius(paddingLarge, paddingLarge, paddingLarge, paddingLarge);
            GlideUtils.with(itemView.getContext()).load(materialContent.imgUrl).into(goodsImage);
        } else if (data.showType == 2) {
            infoLayout.setVisibility(View.VISIBLE);
            // An empty title uses INVISIBLE and keeps its space, whereas an empty activity text
            // below uses GONE and collapses.
            if (!TextUtils.isEmpty(materialContent.title)) {
                f.a(titleView, materialContent.title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(materialContent.activity)) {
                f.a(subtitleView, materialContent.activity);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(materialContent.price)) {
                try {
                    // Text before the first '.' is sized 17dp and the dot with the decimals 13dp.
                    // With no dot, the whole string is 17dp and the second span is empty. Example:
                    // "12.90" gives "12" at 17 and ".90" at 13.
                    int firstPointIndex = materialContent.price.indexOf(".");
                    if (firstPointIndex == -1) {
                        firstPointIndex = materialContent.price.length();
                    }
                    SpannableStringBuilder spanString = new SpannableStringBuilder(materialContent.price);
                    spanString.setSpan(new AbsoluteSizeSpan(17, true), 0, firstPointIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //从start位置开始到“.”之前的字号为17
                    spanString.setSpan(new AbsoluteSizeSpan(13, true), firstPointIndex, materialContent.price.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    priceView.setText(spanString);
                    priceView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    PLog.e("GoodsInfoViewHolder", Log.getStackTraceString(e));
                    priceView.setVisibility(View.INVISIBLE);
                }
            } else {
                priceView.setVisibility(View.INVISIBLE);
            }
            // Square image with only the first two corners rounded, since the info area follows
            // it.
            goodsImage.setRatio(1f);
            goodsImage.setCornerRadius(paddingLarge, paddingLarge, 0f, 0f);
            GlideUtils.with(itemView.getContext()).load(materialContent.imgUrl).into(goodsImage);
            // A missing or empty icon tag list collapses its row (GONE), while missing text tags
            // below only hide theirs (INVISIBLE) and keep its height.
            if (materialContent.iconTagList != null && f.a(materialContent.iconTagList) > 0) {
                iconTags.setData(materialContent.iconTagList);
                iconTags.setVisibility(View.VISIBLE);
            } else {
                iconTags.setVisibility(View.GONE);
            }

            if (materialContent.textTagList != null && f.a(materialContent.textTagList) > 0) {
                textTags.setData(materialContent.textTagList);
                textTags.setVisibility(View.VISIBLE);
            } else {
                textTags.setVisibility(View.INVISIBLE);
            }
        }
        // Reset on every bind that passes the image check, so the lambda captures the current
        // data, including showType values other than 1 and 2.
        itemView.setOnClickListener(view -> onItemClick(data, view));
    }

    /**
     * The clicked view is not used; the context comes from itemView.
     */
    private void onItemClick(WalletAndShoppingInfoResponse.GoodsGuideInfo data, View view) {
        if (h.a(new Object[]{data, view}, this, patchRedirect, false, 1436).a) {
            return;
        }

        handleClick(itemView.getContext(), data);
    }

    private void handleClick(Context context, WalletAndShoppingInfoResponse.GoodsGuideInfo data) {
        if (h.a(new Object[]{context, data}, this, patchRedirect, false, 1429).a) {
            return;
        }

        PLog.i("GoodsInfoViewHolder", "processItemOnclick");

        // 0 and any unlisted value open nothing but are still reported below. 10 opens actionLink
        // through UrlRouter. 20, 40, 50 and 60 hand the link to JumpOutUtils with the tag
        // "personal_goods". 40, 50 and 60 also pass bottomActionLink, and 60 adds
        // bottomAppletConfig.
        if (data.actionType == 0) {
            // DO NOTHING
        } else if (data.actionType == 10) {
            UrlRouter.getInstance().open(context, data.actionLink);
        } else if (data.actionType == 20) {
            JumpOutUtils.jumpToPddOrFallback(context, data.actionLink, "personal_goods");
        } else if (data.actionType == 40) {
            JumpOutUtils.jumpToPddApp(context, data.actionLink, data.bottomActionLink, "personal_goods");
        } else if (data.actionType == 50) {
            JumpOutUtils.forwardUrl(context, data.actionLink, data.bottomActionLink, "personal_goods");
        } else if (data.actionType == 60) {
            JumpOutUtils.jumpToPddOrMiniApp(context, data.actionLink, data.bottomAppletConfig, data.bottomActionLink, "personal_goods");
        }
        // Runs after every click whatever the actionType. pageSource is passed as the event name,
        // and data.scene goes into the global map.
        SceneTracker.reportEvent(data.scene, pageSource, extraParams);
    }
}
