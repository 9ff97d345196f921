/*
 * Plain data for one service point, read by CheckStationInfoActivity. Field names match the
 * server's snake_case keys and carry no serialized-name annotations. toString gives a readable
 * dump for logs and patching replaces it when handled.
 */
package com.valdanor.deliver.perfactInfo;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;

import java.util.List;

public class PerfactInfo {
    public static PatchInvoker efixTag;
    public String address_detail;
    public int city_id;
    public String city_name;
    public int district_id;
    public String district_name;
    /**
     * Paired with start_time to build the "start-end" hours text; both must be present for it to
     * be shown.
     */
    public String end_time;
    public double latitude;
    public double longitude;
    public String post_address;
    public String post_code;
    public List<String> post_example_urls;
    public List<String> post_image_urls;
    public String post_name;
    public int province_id;
    public String province_name;
    public String start_time;
    /**
     * Boxed, unlike the other ids, so it can be null when no street is given; toString then prints
     * "null".
     */
    public Integer street_id;
    public String street_name;

    @Override
    public String toString() {
        PatchResult patchResult = PatchProxy.invoke(this, efixTag, false, 1435);
        if (patchResult.handled) {
            return (String) patchResult.result;
        }
        // Leaves out post_address and post_example_urls.
        return "PerfactInfo{post_name='" + this.post_name + "', province_id=" + this.province_id + ", province_name='" + this.province_name + "', city_id=" + this.city_id + ", city_name='" + this.city_name + "', district_id=" + this.district_id + ", district_name='" + this.district_name + "', street_id=" + this.street_id + ", street_name='" + this.street_name + "', address_detail='" + this.address_detail + "', start_time='" + this.start_time + "', end_time='" + this.end_time + "', post_image_urls=" + this.post_image_urls + ", post_code='" + this.post_code + "', latitude=" + this.latitude + ", longitude=" + this.longitude + '}';
    }
}
