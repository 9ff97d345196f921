/*
 * Gson maps the data object of the sender virtual-number response: the number, its expiry time as
 * a long, and whether a call confirmation tab should be shown.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

/**
 * 获取发件人虚拟号
 */
public class SenderPhoneResponse extends BaseHttpEntity {

    public VirtualNumberInfo data;

    public static class VirtualNumberInfo {
        @SerializedName("virtual_number")
        public String virtualNumber;// 虚拟号码
        @SerializedName("virtual_number_expire_time")
        public long virtualNumberExpireTime;// 过期时间

        @SerializedName("show_call_confirm_tab")
        public boolean showCallConfirmTab;
    }

}
