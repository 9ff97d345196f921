/*
 * Captures a snapshot of device, display, locale, app version and local IP values, read from a
 * JsBridgeContext's activity, into public fields that are filled once, in the constructor.
 */
package com.valdanor.deliver.web.bean;

import android.os.Build;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.pinduoduo.amui.abtest.ScreenUtils;
import com.valdanor.pinduoduo.apm.common.utils.NetUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.Locale;

/**
 * Js Api 返回的系统信息
 */
public class JsApiSystemInfo {
    public static PatchInvoker efixTag;

    public int screenHeight;

    public String brand;

    public String model;

    public float pixelRatio;

    public int screenWidth;

    public int windowHeight;

    public String language;

    public String systemVersion;

    public int statusBarHeight;

    public int windowWidth;

    public String appVersion;

    public String platform;

    public String ip;

    public JsApiSystemInfo(JsBridgeContext context) {
        // When the PatchProxy dispatch reports the call as handled, the constructor returns early
        // and every field keeps its Java default (0, 0f or null).
        if (PatchProxy.proxy(new Object[]{context}, this, efixTag, false, 2510).isSupported) {
            return;
        }
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        // Density, display size and window size come from two different screen helper classes,
        // each reading context.activity, so the context argument itself must not be null.
        this.pixelRatio = ScreenUtils.getDensity(context.activity);
        this.screenWidth = ScreenUtil.getDisplayWidth(context.activity);
        this.screenHeight = ScreenUtil.getDisplayHeight(context.activity);
        this.windowHeight = ScreenUtils.getScreenHeight(context.activity);
        this.windowWidth = ScreenUtils.getScreenWidth(context.activity);
        this.statusBarHeight = ScreenUtils.getStatusBarHeight();
        this.language = Locale.getDefault().getLanguage();
        this.systemVersion = Build.VERSION.RELEASE;
        this.appVersion = AppBuildInfo.getVersionName();
        // The platform value is a fixed literal, independent of any device value.
        this.platform = "Android";
        String ip = NetUtils.getLocalIpAddress(false);
        this.ip = ip;
    }
}
