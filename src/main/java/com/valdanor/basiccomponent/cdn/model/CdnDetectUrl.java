package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of "domain_detect_info": how to probe a disabled domain. match_type 0 is an exact
 * domain, 1 a regular expression; detect_scheme 1 is https.
 */
public class CdnDetectUrl {
    @SerializedName("domain")
    private String domain;

    @SerializedName("match_type")
    private int matchType;

    @SerializedName("detect_scheme")
    private int detectScheme;

    @SerializedName("detect_path")
    private String detectPath;

    public String getDomain() {
        return domain;
    }

    public int getMatchType() {
        return matchType;
    }

    public int getDetectScheme() {
        return detectScheme;
    }

    public String getDetectPath() {
        return detectPath;
    }
}
