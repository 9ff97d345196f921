package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * Quality settings of one page sn in quality_exp_config. Values are strings; callers parse them
 * with NumberParser.
 */
public class QualityExpPageSnModel {

    @SerializedName("full_screen_quality")
    private String fullScreenQuality;

    @SerializedName("half_screen_quality")
    private String halfScreenQuality;

    @SerializedName("third_screen_quality")
    private String thirdScreenQuality;

    @SerializedName("quarter_screen_quality")
    private String quarterScreenQuality;

    @SerializedName("50_low_quality_increment")
    private String lowQualityIncrement;

    @SerializedName("60_medium_quality_increment")
    private String mediumQualityIncrement;

    @SerializedName("70_high_quality_increment")
    private String highQualityIncrement;

    @SerializedName("80_over_high_quality_increment")
    private String overHighQualityIncrement;

    public String getFullScreenQuality() {
        return fullScreenQuality;
    }

    public String getHalfScreenQuality() {
        return halfScreenQuality;
    }

    public String getThirdScreenQuality() {
        return thirdScreenQuality;
    }

    public String getQuarterScreenQuality() {
        return quarterScreenQuality;
    }

    public String getLowQualityIncrement() {
        return lowQualityIncrement;
    }

    public String getMediumQualityIncrement() {
        return mediumQualityIncrement;
    }

    public String getHighQualityIncrement() {
        return highQualityIncrement;
    }

    public String getOverHighQualityIncrement() {
        return overHighQualityIncrement;
    }
}
