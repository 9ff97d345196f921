/*
 * Response carrying a list of cabinets, each with location and service point fields.
 * SerializedName maps the server's snake_case keys to the camelCase fields here. Unlike
 * PerfactInfo, latitude and longitude are kept as strings rather than doubles.
 */
package com.valdanor.deliver.perfactInfo;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class PerfactInfoEntity extends BaseHttpEntity {
    /**
     * The JSON key "data" is read into a field named result.
     */
    @SerializedName("data")
    public Result result;

    public static class Result {
        @SerializedName("cabinets")
        public List<stationInfo> cabinets;
    }

    /**
     * The lowercase class name is used as it stands by Result.
     */
    public static class stationInfo {
        @SerializedName("address_detail")
        public String addressDetail;
        @SerializedName("city_id")
        public int cityId;
        @SerializedName("city_name")
        public String cityName;
        @SerializedName("district_id")
        public int districtId;
        @SerializedName("district_name")
        public String districtName;
        @SerializedName("latitude")
        public String latitude;
        @SerializedName("longitude")
        public String longitude;
        @SerializedName("post_address")
        public String postAddress;
        @SerializedName("post_code")
        public String postCode;
        @SerializedName("post_name")
        public String postName;
        @SerializedName("province_id")
        public int provinceId;
        @SerializedName("province_name")
        public String provinceName;
    }
}
