/*
 * Builds the upgrade alert view from an AppUpgradeInfo and leaves the wiring of its buttons to the
 * caller. The constructor inflates the layout, fills in the title, subtitle, hint and install
 * text, and draws the rounded and gradient backgrounds in code. The picture comes from a
 * previously downloaded file, or the constructor starts a download when there is no such file. The
 * caller then puts getRootView into its window and sets listeners with setInstallClickListener and
 * setCloseClickListener. setPictureResource may override the picture at any time, and the
 * imageResId field stops a bitmap that finishes decoding later from replacing it.
 */
package com.valdanor.app_upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.app_upgrade.PictureDownloader;
import com.valdanor.app_upgrade.UpgradeConfig;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;

/**
 * Handles clicks itself only for the solution link; every other button gets its listener from the
 * caller.
 */
public class UpgradeViewHolder implements View.OnClickListener {
    private TextView extraButton;
    private TextView installButton;
    private View rootView;
    private AppUpgradeInfo upgradeInfo;
    private ImageView closeButton = null;
    private ImageView pictureView = null;
    /**
     * -1 means no resource picture has been set; setPictureResource replaces it with a real
     * resource id.
     */
    private int imageResId = -1;

    public UpgradeViewHolder(Activity activity, AppUpgradeInfo info) {
        this.upgradeInfo = info;
        // Inflated without a parent, so the caller must attach getRootView to a window or dialog.
        View root = activity.getLayoutInflater().inflate(R.layout.volantis_app_upgrade_alert_layout_v2, (ViewGroup) null);
        View solutionView = root.findViewById(R.id.tvFunnySolution);
        if (solutionView != null) {
            solutionView.setOnClickListener(this);
        }
        View contentView = root.findViewById(R.id.alContent);
        if (contentView != null) {
            // White card with 8 dp corners; dip2px converts the radius to pixels for the current
            // screen density.
            contentView.setBackgroundDrawable(createRoundBackground("#ffffff", ScreenUtil.dip2px(8.0f)));
        }
        this.closeButton = (ImageView) root.findViewById(R.id.ivClose);
        ImageView imageView = this.closeButton;
        if (imageView != null) {
            // Moved to the end of its parent's child order, so it draws above overlapping siblings
            // and gets touches first.
            imageView.bringToFront();
        }
        // Fades from transparent at the top to white at the bottom over the top image area.
        root.findViewById(R.id.iv_top_content).setBackgroundDrawable(createGradientBackground());
        TextView titleView = (TextView) root.findViewById(R.id.tvTitle);
        SafeCollections.setText(titleView, info.title);
        TextView subtitleView = (TextView) root.findViewById(R.id.tv_sub_title);
        this.pictureView = (ImageView) root.findViewById(R.id.ivPicture);
        final String upgradePicturePath = UpgradeConfig.getInstance().getUpgradePicturePath();
        // With no stored path or a missing file, only a download is started and nothing is decoded
        // for this instance.
        if (TextUtils.isEmpty(upgradePicturePath) || !SafeCollections.exists(new File(upgradePicturePath))) {
            PictureDownloader.downloadPicture(activity);
        } else {
            // The file is decoded inside a task run through the thread pool, and the bitmap is
            // then handed to a handler from newMainHandler, which is where the view is touched.
            ThreadPool.getInstance().uiTask(ThreadBiz.Upgrade, "UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                @Override
                public void run() {
                    try {
                        // decodeFile returns null instead of throwing when the data is not a
                        // readable image, so a null bitmap can reach the posted runnable.
                        final Bitmap bitmap = BitmapFactory.decodeFile(upgradePicturePath);
                        ThreadPool.getInstance().newMainHandler(ThreadBiz.Upgrade).post("UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                            @Override
                            public void run() {
                                Logger2.info("UpgradeViewHolder", "useDownloadPicture");
                                // A resource picture set meanwhile takes precedence
                                if (UpgradeViewHolder.this.imageResId == -1) {
                                    UpgradeViewHolder.this.pictureView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } catch (Exception unused) {
                        // Errors from decoding or posting are only logged, and the picture view is
                        // left unchanged.
                        Logger2.error("UpgradeViewHolder", "解析图片失败");
                    }
                }
            });
        }
        // Must run after pictureView is assigned, because it resizes that view.
        adjustPictureSize(activity);
        if (TextUtils.isEmpty(info.subtitle)) {
            // An empty subtitle takes no layout space.
            subtitleView.setVisibility(View.GONE);
        } else {
            SafeCollections.setText(subtitleView, info.subtitle);
        }
        // The alternative hint, and the extra button further down, appear only in test builds on
        // Huawei or Honor devices.
        boolean showVersionHint = AppBuildConfig.isTestBuild && (RomOsUtil.isHuawei() || RomOsUtil.isHonor());
        TextView hintView = (TextView) root.findViewById(R.id.tv_hint);
        if (showVersionHint) {
            hintView.setTextColor(SafeFormatUtils.safeParseColor("#58595B"));
            // Non-empty tips become a prefix ending in a full-width comma; empty tips give an
            // empty prefix and no colored span.
            String tipsPrefix = TextUtils.isEmpty(info.tips) ? "" : info.tips + "，";
            String hintText = tipsPrefix + "点击立即升级将下载更新并安装最新版本 " + info.version;
            SpannableString spannableString = new SpannableString(hintText);
            if (!TextUtils.isEmpty(tipsPrefix)) {
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(SafeFormatUtils.safeParseColor("#E02E24"));
                // hintText starts with tipsPrefix, so indexOf returns 0; for tips "abc" the prefix
                // "abc，" has 4 chars and the span covers indices 0 to 4.
                int indexOf = hintText.indexOf(tipsPrefix);
                spannableString.setSpan(foregroundColorSpan, indexOf, SafeCollections.length(tipsPrefix) + indexOf, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            SafeCollections.setText(hintView, spannableString);
        } else {
            hintView.setTextColor(SafeFormatUtils.safeParseColor("#E02E24"));
            // Otherwise the hint shows only the tips, in the same color that the prefix gets
            // above.
            SafeCollections.setText(hintView, info.tips);
        }
        this.installButton = (TextView) root.findViewById(R.id.tv_install);
        // 5 dp rounded background; setInstallButtonBackground can later replace it with a drawable
        // resource.
        this.installButton.setBackgroundDrawable(createRoundBackground("#e02E24", ScreenUtil.dip2px(5.0f)));
        // When okText is empty the layout's text stays until setInstallText applies the string
        // resource.
        if (!TextUtils.isEmpty(info.okText)) {
            SafeCollections.setText(this.installButton, info.okText);
        }
        this.extraButton = (TextView) root.findViewById(R.id.tv_cancel);
        // Shown only with the hint variant chosen above.
        this.extraButton.setVisibility(showVersionHint ? View.VISIBLE : View.GONE);
        this.rootView = root;
    }

    /**
     * Makes the picture square, with each side 18% of the display height; a 2000 px tall display
     * gives 360 x 360 px.
     */
    private void adjustPictureSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        SafeSystemCalls.safeGetMetrics(activity.getWindowManager().getDefaultDisplay(), displayMetrics);
        int size = (int) (displayMetrics.heightPixels * 0.18d);
        ViewGroup.LayoutParams layoutParams = this.pictureView.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        this.pictureView.setLayoutParams(layoutParams);
    }

    public void setInstallClickListener(View.OnClickListener onClickListener) {
        this.installButton.setOnClickListener(onClickListener);
    }

    public void hideExtraViews() {
        // The close icon keeps its space while the extra button collapses.
        SafeCollections.setVisibility(this.closeButton, View.INVISIBLE);
        this.extraButton.setVisibility(View.GONE);
    }

    /**
     * One listener serves both dismiss controls: the close icon and the extra button.
     */
    public void setCloseClickListener(View.OnClickListener onClickListener) {
        this.closeButton.setOnClickListener(onClickListener);
        this.extraButton.setOnClickListener(onClickListener);
    }

    /**
     * Applies the string resource only when the info has no okText; an okText set in the
     * constructor is kept.
     */
    public void setInstallText() {
        if (TextUtils.isEmpty(this.upgradeInfo.okText)) {
            this.installButton.setText(R.string.strUpgradeDialogInstallBtn);
        }
    }

    /**
     * Stores the id before showing it, so a bitmap decoded later sees imageResId != -1 and is not
     * applied.
     */
    public void setPictureResource(int resId) {
        this.imageResId = resId;
        this.pictureView.setImageResource(resId);
    }

    public View getRootView() {
        return this.rootView;
    }

    private GradientDrawable createRoundBackground(String color, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A rectangle, so the corner radius applies.
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setColor(SafeFormatUtils.safeParseColor(color));
        return gradientDrawable;
    }

    /**
     * Colors run from fully transparent at the top to opaque white at the bottom.
     */
    private GradientDrawable createGradientBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{SafeFormatUtils.safeParseColor("#00000000"), SafeFormatUtils.safeParseColor("#ffffffff")});
    }

    public void setInstallButtonBackground(int resId) {
        this.installButton.setBackgroundResource(resId);
    }

    @Override
    public void onClick(View view) {
        // Only the solution link registers this listener, so clicks on other ids do nothing.
        if (view.getId() == R.id.tvFunnySolution) {
            SensitiveApiGuard.startActivitySafe(view.getContext(), new Intent(view.getContext(), SolutionActivity.class));
        }
    }
}
