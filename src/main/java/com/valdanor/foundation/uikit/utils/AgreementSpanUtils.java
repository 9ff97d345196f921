/*
 * Builds styled notice strings for the agreement, privacy and photo prompts, with clickable spans
 * that open agreement pages or show an example image. Each builder wraps a fixed literal in a
 * SpannableStringBuilder and places spans at character offsets, so changing a literal means
 * updating its offsets too. LinkSpan runs its click listener or else routes its URL through
 * UrlRouter. DialogSpan opens a web page or shows HomeCommonShowDialog, depending on the
 * TypedPayload it carries. As with any ClickableSpan, taps only register when the TextView has a
 * movement method such as LinkMovementMethod.
 */
package com.valdanor.foundation.uikit.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.valdanor.foundation.basekit.entity.DialogResponse;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.utils.AgreementUtil;
import com.valdanor.foundation.uikit.dialog.HomeCommonShowDialog;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ColorUtils;

public class AgreementSpanUtils {
    // 签署协议的部分文字
    public static SpannableStringBuilder buildAgreementText(Activity activity) {
        // The literal is 28 characters long: 同意 takes 0–1, the first bracketed title takes 2–14
        // and the second takes 15–27. The link offsets below, 2–15 and 15 to the end, rely on
        // this.
        SpannableStringBuilder builder = new SpannableStringBuilder("同意《示例云寄递平台服务协议》《示例云快递员版隐私政策》");
        // This zero-length span at index 0 requests a 21dp indent on the first line and none on
        // the lines after it.
        builder.setSpan(new LeadingMarginSpan.Standard(ScreenUtil.dip2px(21), 0), 0, 0, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new LinkSpan(activity, AgreementUtil.getServiceAgreementUrl()),
                2, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LinkSpan(activity, AgreementUtil.getPrivacyServiceAgreementUrl()), 15, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The red colour covers the whole string, including the leading 同意, which has no link.
        builder.setSpan(new ForegroundColorSpan(SafeFormatUtils.safeParseColor("#FFE53B43")), 0,
                builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The zero-width span at the end covers no current characters. Under EXCLUSIVE_INCLUSIVE
        // it would grow over any text appended later.
        builder.setSpan(new UnderlineSpan(), builder.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder buildPrivacyText(Activity activity) {
        // The prefix 请阅读并确认 is six characters, and each title is 13 characters with its brackets.
        // So the links cover 6–18 and 19–31, and the closing sentence has no link.
        SpannableStringBuilder builder = new SpannableStringBuilder("请阅读并确认《示例云寄递平台服务协议》《示例云快递员版隐私政策》，我们将按照政策内容使用和保护您的信息");
        builder.setSpan(new LinkSpan(activity, AgreementUtil.getServiceAgreementUrl()),
                6, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LinkSpan(activity, AgreementUtil.getPrivacyServiceAgreementUrl()), 19, 32,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the two titles are coloured here; the prefix and the closing sentence keep the
        // view's own colour.
        builder.setSpan(new ForegroundColorSpan(SafeFormatUtils.safeParseColor("#FFE53B43")), 6, 32,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UnderlineSpan(), builder.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder buildPhotoNoticeText(Activity activity, TypedPayload typedPayload) {
        SpannableStringBuilder builder = new SpannableStringBuilder("服务点照片将会展示给用户，便于上门寄件，请确照片将会展示给用户，便于上门寄件，请确照片将会展示给用户，便于上门寄件，请确保照片清晰完整，辨识度高 查看示例");
        // The start offset is computed as the length minus the four characters of 查看示例. Only that
        // ending is clickable, so the leading sentence can change without moving the span.
        builder.setSpan(new DialogSpan(typedPayload, activity), builder.length() - "查看示例".length(),
                builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(SafeFormatUtils.safeParseColor("#FF5676E2")), builder.length() - "查看示例".length(),
                builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UnderlineSpan(), builder.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    public static class LinkSpan extends ClickableSpan {
        private String url;
        private String textColor;
        private String bgColor;
        private View.OnClickListener clickListener;
        private Context context;

        public LinkSpan(Context context, String url) {
            this.url = url;
            this.context = context;
            this.textColor = "#FFE53B43";
            this.bgColor = "#ffffff";
        }

        /**
         * This constructor leaves url and bgColor unset. A tap therefore depends on clickListener,
         * and the background falls back to white through parseColorOrDefault.
         */
        public LinkSpan(Context context, String textColor, View.OnClickListener clickListener) {
            this.context = context;
            this.textColor = textColor;
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View widget) {
            // A listener, when present, takes priority over URL routing.
            if (clickListener != null) {
                clickListener.onClick(widget);
            } else {
                UrlRouter.getInstance().open(this.context, this.url);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the paint's link colour and underline, and the next lines override
            // both. Underlining is turned off, the text colour comes from textColor with red as
            // the fallback, and the background comes from bgColor with white as the fallback.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(ColorUtils.parseColorOrDefault(textColor, 0xFFE53B43));
            ds.bgColor = ColorUtils.parseColorOrDefault(bgColor, 0xFFFFFFFF);
        }
    }

    static class DialogSpan extends ClickableSpan {
        TypedPayload info;

        public DialogSpan(TypedPayload info, Activity activity) {
            this.info = info;
            this.activity = activity;
        }

        private Activity activity;
        /**
         * This field is never assigned in this class, so the path with no payload always passes 0.
         */
        private int index;

        @Override
        public void onClick(View widget) {
            if (info == null) {
                AgreementUtil.openWebPageByResId(activity, index);
            } else {
                // Type 0 requires value to be a String image URL and the activity to be an
                // AppCompatActivity, or a cast throws ClassCastException. Other type values do
                // nothing on a tap.
                if (info.type == 0) {
                    HomeCommonShowDialog dialog = new HomeCommonShowDialog();
                    DialogResponse.DialogData data = new DialogResponse.DialogData();
                    data.image_url = (String) info.value;
                    data.page_sn = "104365";
                    data.track_element_id = "5536747";
                    dialog.showFromActivity((AppCompatActivity) activity, data);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called here; the text takes the paint's link colour and is not
            // underlined.
            ds.setUnderlineText(false);
            ds.setColor(ds.linkColor);
        }
    }

    public static class TypedPayload<T> {
        public int type;
        public T value;

        public TypedPayload(int type, T value) {
            this.type = type;
            this.value = value;
        }
    }
}
