/*
 * Holds the parsed splash-query response and turns its skip-button settings into values the caller
 * can use directly. Gson fills the nested SplashResult, AdvertisementConfig and SkipButtonConfig
 * from the JSON keys named in the annotations, all under the top-level data key. The config
 * getters hand back empty config objects when the result is missing. The colour getters fall back
 * to fixed literals and log the bad value when the server string cannot be parsed.
 */
package com.valdanor.deliver.splash;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class SplashConfigEntity extends BaseHttpEntity {
    private static final String TAG = "SplashConfigEntity";

    @SerializedName("data")
    SplashResult result;

    @Override
    public String toString() {
        return "result{" +
                result +
                '}';
    }

    /**
     * A fresh default is made only when result itself is null; otherwise the parsed nested object
     * is returned as is, which is why SplashManager still checks it for null before preloading.
     */
    public AdvertisementConfig getAdConfig(){
        if (null == result){
            return new AdvertisementConfig();
        }
        return result.adConfig;
    }

    public SkipButtonConfig getSbConfig(){
        if (null == result){
            return new SkipButtonConfig();
        }
        return result.sbConfig;
    }

    /**
     * True for any non-empty string, even one Color.parseColor rejects, so getButtonTitleColor can
     * still end at its fallback after this returns true.
     */
    public boolean useButtonTitleColor(){
        return !TextUtils.isEmpty(getSbConfig().buttonTitleColor);
    }

    public boolean useButtonBgColor(){
        return !TextUtils.isEmpty(getSbConfig().buttonBgColor);
    }

    /**
     * Reads result directly, so a null result, a null config, or a string that Color.parseColor
     * rejects all throw inside the try and end at the fixed fallback literal after both log calls.
     */
    public int getButtonTitleColor(){
        try {
            return Color.parseColor(result.sbConfig.buttonTitleColor);
        } catch (Exception e) {
            PLog.e(TAG, e);
            PLog.e(TAG, "--splash--, invalid button_bg_color " +
                    result.sbConfig.buttonTitleColor + ",use default fill color");
        }
        return SafeFormatUtils.safeParseColor("#FFF9F9F9");
    }

    /**
     * Same path as getButtonTitleColor, with its own fallback literal when parsing fails.
     */
    public int getButtonBgColor(){
        try {
            return Color.parseColor(result.sbConfig.buttonBgColor);
        } catch (Exception e) {
            PLog.e(TAG, e);
            PLog.e(TAG, "--splash--, invalid button_bg_color " +
                    result.sbConfig.buttonBgColor + ",use default fill color");
        }
        return SafeFormatUtils.safeParseColor("#69000000");
    }

    public static class AdvertisementConfig {
        /**
         * Gson leaves this at 0 when the key is absent, and isShowTypeAvailable reads 0 as no
         * usable show type.
         */
        @SerializedName("show_type")
        int showType;
        @SerializedName("advertisement_id")
        String advertisementId;
        @SerializedName("show_material_link")
        String materialLink;
        @SerializedName("action_type")
        int actionType;
        @SerializedName("action_link")
        String actionLink;
        @SerializedName("bottom_action_link")
        String bottomLink;
        @SerializedName("bottom_applet_config")
        String bottomAppletConfig;

        @Override
        public String toString() {
            return "AdvertisementConfig{" +
                    "showType=" + showType +
                    ", advertisementId=" + advertisementId +
                    ", materialLink=" + materialLink +
                    ", actionType=" + actionType +
                    ", actionLink=" + actionLink +
                    ", bottomLink=" + bottomLink +
                    '}';
        }

        public boolean isShowTypeAvailable(){
            return showType != 0;
        }
    }

    public static class SkipButtonConfig {
        /**
         * Countdown length in seconds; SplashController multiplies it by 1000, and SplashManager
         * reports the splash ready only when it is above 0.
         */
        @SerializedName("show_time")
        int showTime;
        @SerializedName("button_title_color")
        String buttonTitleColor;
        @SerializedName("button_bg_color")
        String buttonBgColor;

        @Override
        public String toString() {
            return "SkipButtonConfig{" +
                    "showTime=" + showTime +
                    ", buttonTitleColor=" + buttonTitleColor +
                    ", buttonBgColor=" + buttonBgColor +
                    '}';
        }
    }

    public static class SplashResult {
        /**
         * When false, SplashManager reports code 3 without looking at either config.
         */
        @SerializedName("is_show")
        boolean isShow;
        @SerializedName("show_reason")
        String showReason;
        @SerializedName("start_time")
        long startTime;
        @SerializedName("end_time")
        long endTime;
        /**
         * Stored by SplashManager only when positive; shouldRequestSplash then skips requests
         * until the local clock passes it.
         */
        @SerializedName("frequency_time")
        long frequencyTime;
        @SerializedName("advertisement_config")
        AdvertisementConfig adConfig;
        @SerializedName("skip_button_config")
        SkipButtonConfig sbConfig;

        @Override
        public String toString() {
            return "SplashResult{" +
                    "isShow=" + isShow +
                    ", showReason=" + showReason +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", frequencyTime=" + frequencyTime +
                    ", adConfig=" + adConfig +
                    ", sbConfig=" + sbConfig +
                    '}';
        }
    }
}
