/*
 * Help screen built entirely in code, with a title bar holding a back button and a white body that
 * answers two upgrade problems. One answer covers the blocked unknown-app install permission and
 * has a button that opens the matching system setting; the other gives network checks. `onCreate`
 * sets the view tree, then makes the status bar white with dark icons, through the MIUI or Flyme
 * helper or the standard flag on API 23 and up. `createText` and `createDivider` build every row,
 * and `getAppName` supplies the app label spliced into the first section's text.
 */
package com.valdanor.app_upgrade.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.FlymeStatusBarHelper;
import com.valdanor.pinduoduo.basekit.util.MiuiStatusBarHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SolutionActivity extends Activity {

    /**
     * Converted from dp to pixels once, when the activity object is constructed, before `onCreate`
     * runs.
     */
    private final int lineHeight = ScreenUtil.dip2px(1.0f);
    private final int smallPadding = ScreenUtil.dip2px(10);
    private final int mediumPadding = ScreenUtil.dip2px(12.0f);
    private final int largePadding = ScreenUtil.dip2px(16.0f);
    private final int marginLarge = ScreenUtil.dip2px(20.0f);

    private final int titleBarHeight = ScreenUtil.dip2px(44.0f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is set before the window changes below.
        setContentView(createRootView());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null) {
            final Window window = getWindow();
            // `setStatusBarColor` takes effect only when the translucent-status flag is cleared
            // and `FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS` is set, hence these two lines first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            // Resets all system UI flags. It must come before `setStatusBarLightMode`, otherwise
            // it would wipe the light-status flag that method adds.
            window.getDecorView().setSystemUiVisibility(0);
            setStatusBarLightMode(true);
        }
    }

    private void setLightStatusBarFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ORs the light flag into the current value, so other visibility flags are kept. Below
            // API 23 this does nothing.
            int flag = getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 设置状态栏文字颜色 深色主题
     */
    public void setStatusBarLightMode(boolean isLightMode) {
        // Exactly one branch runs. MIUI gets its helper plus the standard flag, and Flyme gets its
        // helper plus the flag on API 23 and up. Any other ROM gets only the flag on API 23 and
        // up, so below that it gets nothing.
        if (MiuiStatusBarHelper.isSupported()) {
            MiuiStatusBarHelper.setStatusBarLightMode(this, isLightMode);
            setLightStatusBarFlag();
        } else if (FlymeStatusBarHelper.isSupported()) {
            FlymeStatusBarHelper.setStatusBarLightMode(this, isLightMode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setLightStatusBarFlag();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //6.0及以上
            setLightStatusBarFlag();
        }
    }

    private GradientDrawable createRoundedBorder(int strokeWidth, float radius) {
        // No fill colour is set, so only the stroke is drawn and the background behind shows
        // through. The stroke colour matches the button text.
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);// 是圆角矩形
        normal.setCornerRadius(radius); // 圆角半径
        normal.setStroke(strokeWidth, SafeFormatUtils.safeParseColor("#ffe02e24"));
        return normal;
    }

    private View createRootView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(SafeFormatUtils.safeParseColor("#fff4f4f4"));
        // The body is `WRAP_CONTENT`, so the grey root colour shows below it.
        layout.setFitsSystemWindows(false);

        layout.addView(createTitleBar());
        layout.addView(createBodyView());

        return layout;
    }

    private View createTitleBar() {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleBarHeight));
        layout.setBackgroundColor(SafeFormatUtils.safeParseColor("#ffffffff"));

        ImageView backIv = new ImageView(this);
        backIv.setLayoutParams(new RelativeLayout.LayoutParams(titleBarHeight, titleBarHeight));
        backIv.setImageResource(R.drawable.back);
        int padding = smallPadding;
        // The padding is 10dp left and bottom and 12dp top and right, inside a square as tall as
        // the bar.
        backIv.setPadding(padding, mediumPadding, mediumPadding, padding);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen, like the system back key.
                finish();
            }
        });

        // The title fills the whole bar, centred. It is added before the back icon, so the icon
        // is drawn on top of it.
        TextView title = createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, "解决方案", 17, "#151516", false, Gravity.CENTER, 0, 0, 0, 0);
        layout.addView(title);

        layout.addView(backIv);

        return layout;
    }

    private View createBodyView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundColor(SafeFormatUtils.safeParseColor("#FFFFFF"));
        layout.setOrientation(LinearLayout.VERTICAL);

        // Looked up once, then spliced into both the first title and its content.
        String appName = getAppName(this);
        int padding = mediumPadding;
        // The height argument is raw pixels, so this line is 1px tall with a 1dp top margin.
        layout.addView(createDivider(1, 0, lineHeight, 0, "#D2D2D2"));

        String title1 = "升级时提示“系统已禁止" + appName + "安装未知应用权限”怎么办？";
        // Padding arguments are ordered left, top, right, bottom: 12dp sides, 16dp top and no
        // bottom.
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, title1, 17, "#151516", true, Gravity.NO_GRAVITY, padding, largePadding, padding, 0));

        String content1 = "在升级的过程中出现该提示，可能是因为您禁止了" + appName + "安装应用的权限，您可以点击下方按钮，开启权限后重试。";
        int content1LeftRightPadding = largePadding;
        // `content1LeftRightPadding` sits in the top slot, giving 16dp top padding and 12dp on
        // each side.
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, content1, 15, "#58595B", false, Gravity.NO_GRAVITY, padding, content1LeftRightPadding, padding, 0));

        // A fixed 250x45dp box. The next two lines cast the `LinearLayout` params that
        // `createText` always creates, to centre it horizontally with 20dp above and below.
        TextView permissionSettingBtn = createText(ScreenUtil.dip2px(250.0f), ScreenUtil.dip2px(45.0f), "开启安装未知应用权限", 17, "#E02E24", false, Gravity.CENTER, 0, 0, 0, 0);
        ((LinearLayout.LayoutParams) permissionSettingBtn.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) permissionSettingBtn.getLayoutParams()).setMargins(0, marginLarge, 0, marginLarge);
        // Uses a 1dp red stroke with 4dp corners.
        permissionSettingBtn.setBackgroundDrawable(createRoundedBorder(lineHeight, ScreenUtil.dip2px(4.0f)));
        permissionSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The per-app unknown-sources setting exists only from API 26, so on older devices
                // a tap does nothing. The `package:` URI opens this app's own entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    SensitiveApiGuard.startActivitySafe(SolutionActivity.this, intent);
                }
            }
        });
        layout.addView(permissionSettingBtn);

        // An 8dp gap in the root grey separates the two help sections.
        layout.addView(createDivider(ScreenUtil.dip2px(8.0f), 0, 0, 0, "#fff4f4f4"));

        String title2 = "升级时提示“网络异常，下载安装包失败”怎么办？";
        int topPadding = mediumPadding;
        int leftRightPadding = largePadding;
        int bottomPadding = mediumPadding;
        // By position these are left 12dp, top 16dp, right 12dp and bottom 15dp, whatever the
        // variable names say.
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, title2, 17, "#151516", true, Gravity.NO_GRAVITY, topPadding, leftRightPadding, bottomPadding, ScreenUtil.dip2px(15.0f)));

        String content2 = "请按照如下操作，检查本地网络状况后重试\n如需要连接到互联网，请参考以下几点：";
        // Side padding only; the `\n` splits the text into two lines.
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, content2, 15, "#151516", false, Gravity.NO_GRAVITY, mediumPadding, 0, mediumPadding, 0));

        String card1 = "1）检查手机中的无线局域网设置，查看是否有可接入的无线局域网信号；\n" +
                "2）检查手机是否已接入移动网络，并且手机没有被停机；";
        // 8dp of top padding sets the numbered list apart from the line above.
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, card1, 15, "#58595B", false, Gravity.NO_GRAVITY, mediumPadding, ScreenUtil.dip2px(8.0f), mediumPadding, 0));

        content2 = "如果您已接入无线局域网：";
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, content2, 15, "#151516", false, Gravity.NO_GRAVITY, mediumPadding, mediumPadding, mediumPadding, 0));

        card1 = "1）请检查您所连接的无线局域网热点是否已接入互联网，或该热点是否已允许您的设备访问互联网；\n" +
                "2）请检查本地的无线网络或手机信号情况，信号差的时候也无法正常获取数据";
        // The last block alone gets 20dp of bottom padding, which closes the white card.
        layout.addView(createText(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, card1, 15, "#58595B", false, Gravity.NO_GRAVITY, mediumPadding, ScreenUtil.dip2px(8.0f), mediumPadding, marginLarge));
        return layout;
    }


    /**
     * textSize is in dp, so the size does not follow the user's font scale. Every text gets a
     * white background and 10px of extra line spacing.
     */
    private TextView createText(int width,
                                int height,
                                String text,
                                int textSize,
                                String color,
                                boolean isBold,
                                int gravity,
                                int left,
                                int top,
                                int right,
                                int bottom) {
        TextView tv = new TextView(this);
        // Always creates `LinearLayout` params, which callers such as the permission button cast
        // back to set gravity and margins.
        tv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        SafeCollections.setText(tv, text);
        // A 17 here means 17dp whatever the system font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tv.setTextColor(SafeFormatUtils.safeParseColor(color));
        tv.getPaint().setFakeBoldText(isBold);
        tv.setPadding(left, top, right, bottom);
        tv.setGravity(gravity);
        tv.setBackgroundColor(SafeFormatUtils.safeParseColor("#ffffffff"));
        tv.setLineSpacing(10.0f, 1.0f);
        return tv;
    }

    /**
     * The height is raw pixels as given, and there is no bottom margin.
     */
    private View createDivider(int height, int left, int top, int right, String color) {
        View divider = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(left, top, right, 0);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(SafeFormatUtils.safeParseColor(color));
        return divider;
    }

    private static String getAppName(Context context) {
        // The string resource is the fallback when the lookup below fails.
        String appName = context.getString(R.string.default_app_name);
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            if (ai != null) {
                // The label is a `CharSequence` cast to `String`. If the cast or the lookup
                // throws, the catch below keeps the default name.
                appName = (String) pm.getApplicationLabel(ai);
            }
        } catch (Throwable e) {
            Logger.info("Upgrade.SolutionActivity",e);
        }
        Logger.info("Upgrade.SolutionActivity","getAppName: %s", appName);
        return appName;
    }
}
