/*
 * Root object of the sampling configuration JSON, with one optional section per report type keyed
 * by its type code. The resource sections match ids by substring or regex. The custom-error
 * section uses name#code ids, and the rest use exact ids. A section missing from the JSON leaves
 * its field and getter null, and the manager then reports that type as sampled with weight 1.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

public class PMMSamplingConfig {
    // 100: api请求
    @SerializedName("100")
    private CommonSamplingConfig apiConfig;

    // 200: app页面
    @SerializedName("200")
    private CommonSamplingConfig appPageConfig;

    // 201: web页面
    @SerializedName("201")
    private CommonSamplingConfig webPageConfig;

    // 300：页面图片资源
    @SerializedName("300")
    private ResourceSamplingConfig picResConfig;

    // 301：页面文件资源
    @SerializedName("301")
    private ResourceSamplingConfig fileResConfig;

    // 302：页面视频资源
    @SerializedName("302")
    private ResourceSamplingConfig videoResConfig;

    // 400：自定义
    @SerializedName("400")
    private CommonSamplingConfig definedConfig;

    // 500：客户端API错误
    @SerializedName("500")
    private CommonSamplingConfig apiErrorConfig;

    // 501：资源加载错误
    @SerializedName("501")
    private CommonSamplingConfig resourceErrorConfig;

    // 502：自定义错误
    @SerializedName("502")
    private CustomErrorSamplingConfig customErrorConfig;

    // 600：前端日志
    @SerializedName("600")
    private CommonSamplingConfig frontLogConfig;

    /**
     * Keyed by the literal "CONN_ACCESS" instead of a numeric code; the manager's type switch uses
     * the same string.
     */
    @SerializedName("CONN_ACCESS")
    private CommonSamplingConfig connAccessConfig;

    /**
     * The getters return the deserialized sections as they are, so callers must handle null.
     */
    public CommonSamplingConfig getApiConfig() {
        return apiConfig;
    }

    public CommonSamplingConfig getAppPageConfig() {
        return appPageConfig;
    }

    public CommonSamplingConfig getWebPageConfig() {
        return webPageConfig;
    }

    public ResourceSamplingConfig getPicResConfig() {
        return picResConfig;
    }

    public ResourceSamplingConfig getFileResConfig() {
        return fileResConfig;
    }

    public ResourceSamplingConfig getVideoResConfig() {
        return videoResConfig;
    }

    public CommonSamplingConfig getDefinedConfig() {
        return definedConfig;
    }

    public CommonSamplingConfig getApiErrorConfig() {
        return apiErrorConfig;
    }

    public CommonSamplingConfig getResourceErrorConfig() {
        return resourceErrorConfig;
    }

    public CustomErrorSamplingConfig getCustomErrorConfig() {
        return customErrorConfig;
    }

    public CommonSamplingConfig getFrontLogConfig() {
        return frontLogConfig;
    }

    public CommonSamplingConfig getConnAccessConfig() {
        return connAccessConfig;
    }
}
