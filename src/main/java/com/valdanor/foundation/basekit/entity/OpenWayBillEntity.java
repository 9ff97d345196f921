/*
 * Response carrying a waybill status as an integer code plus a readable description, mapped from
 * snake_case JSON keys.
 */
package com.valdanor.foundation.basekit.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class OpenWayBillEntity extends BaseHttpEntity implements Serializable {
    public WayBillData data;

    public static class WayBillData implements Serializable {

        @SerializedName("waybill_status_code")
        public int waybillStatusCode;

        @SerializedName("waybill_status_desc")
        public String waybillStatusDesc;

    }
}
