/*
 * Gson-mapped holder for the "quality_exp_config" object, a map from string keys to
 * QualityExpPageSnModel, which stays null when the JSON lacks that field.
 */
package com.valdanor.pinduoduo.glide.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.glide.config.model.QualityExpPageSnModel;

import java.util.Map;

public class QualityExpConfig {

    @SerializedName("quality_exp_config")
    Map<String, QualityExpPageSnModel> qualityExpConfig;

    public Map<String, QualityExpPageSnModel> getQualityExpConfig() {
        return qualityExpConfig;
    }

    public void setQualityExpConfig(Map<String, QualityExpPageSnModel> qualityExpConfig) {
        this.qualityExpConfig = qualityExpConfig;
    }
}
