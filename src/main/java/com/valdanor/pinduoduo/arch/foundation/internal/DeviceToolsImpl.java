/*
 * Reports device and network facts and combines them with AppTools values into the "PDD-X-INFO"
 * header pair. The constructor fetches AppTools from the supplier at once and fixes the app id at
 * that point. Everything else is read live, so each xInfo call rebuilds the header from the
 * current network, operator and screen state. Network and operator queries catch the failures they
 * expect and return fallbacks such as "none", "UNKNOWN" or false.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceToolsImpl implements DeviceTools {

    private final AppTools appTools;
    private final Supplier<Pair<String, String>> infoSupplier;
    private final Foundation.InitProvider initProvider;

    /**
     * Calls the supplier immediately, so constructing this object forces AppTools to exist. The
     * supplier must return a non-null AppTools because packageName may be read here.
     */
    public DeviceToolsImpl(Supplier<AppTools> appToolsSupplier, Foundation.InitProvider initProvider) {
        this.appTools = appToolsSupplier.get();
        this.initProvider = initProvider;

        // A null or empty provider app id falls back to the package name, fixed for the lifetime
        // of this object.
        String appId = TextUtils.isEmpty(initProvider.appId()) ? appTools.packageName() : initProvider.appId();
        // Not cached: every get rebuilds the header string.
        this.infoSupplier = () -> buildInfoHeader(appId);
    }

    private Pair buildInfoHeader(String appId) {
        // Free-text values are URL-encoded as UTF-8, so a model "Pixel 7" appears as
        // model=Pixel+7. appId, platform, SDK level, network, the numeric fields and screen are
        // appended raw.
        String content = "deviceId=" + urlEncode(appTools.deviceId())
                + "&appId=" + appId
                + "&model=" + urlEncode(model())
                + "&brand=" + urlEncode(brand())
                + "&platform=" + platform()
                + "&osVersion=" + urlEncode(oSVersion())
                + "&osVersionCode=" + Build.VERSION.SDK_INT
                + "&channel=" + urlEncode(appTools.channelComposite())
                + "&network=" + simpleNetworkString()
                + "&operator=" + urlEncode(operator())
                + "&buildNo=" + appTools.versionCode()
                + "&version=" + urlEncode(appTools.versionName())
                + "&subType=" + urlEncode(appTools.subtype())
                + "&internalNo=" + Long.toString(appTools.internalNo())
                + "&screen=" + resolution();
        return Pair.create("PDD-X-INFO", content);
    }

    @Override
    public String simpleNetworkString() {
        try {
            ConnectivityManager connectivityManager =
                    appTools.systemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo =
                    connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Mobile maps to "cellular", Wi-Fi to "wifi", and other types to their lower-cased
                // type name, such as "ethernet" for ETHERNET. No active network or any exception
                // gives "none".
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        return "cellular";
                    case ConnectivityManager.TYPE_WIFI:
                        return "wifi";
                    default:
                        return String.valueOf(networkInfo.getTypeName()).toLowerCase();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return "none";
    }

    @Override
    public String operator() {
        String operator = null;
        try {
            TelephonyManager telephonyManager = appTools.systemService(Context.TELEPHONY_SERVICE);
            // Only SecurityException is caught; a null operator becomes "UNKNOWN".
            operator = SensitiveApiGuard.getSimOperator(telephonyManager);
        } catch (SecurityException e) {
            //ignore
        }
        return operator == null ? "UNKNOWN" : operator;
    }

    /**
     * If UTF-8 were reported unsupported, the raw string is returned unencoded.
     */
    private static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            //ignore
        }
        return str;
    }

    @Override
    public String oSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public String brand() {
        return Build.BRAND;
    }

    @Override
    public String resolution() {
        WindowManager windowManager = appTools.systemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        String resolution = "UNKNOWN";
        if (display != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            SafeSystemCalls.safeGetMetrics(display, displayMetrics);
            // Formatted as width x height in pixels, such as "1080x2400"; a null display leaves
            // "UNKNOWN".
            resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        }
        return resolution;
    }

    @Override
    public boolean isConnectedOrConnecting() {
        // Stays false when there is no active network or when the query throws SecurityException.
        boolean connectedOrConnecting = false;
        try {
            ConnectivityManager cm =
                    appTools.systemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = SafeSystemCalls.safeGetActiveNetworkInfo(cm);
            if (info != null && info.isConnectedOrConnecting()) {
                connectedOrConnecting = true;
            }
        } catch (SecurityException e) {
            //ignore
        }
        return connectedOrConnecting;
    }

    @Override
    @Deprecated
    public Pair<String, String> xInfo() {
        return infoSupplier.get();
    }

    @Override
    public String platform() {
        return "Android";
    }
}
