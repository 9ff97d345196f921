/*
 * Response whose data carries a virtual phone number and its extension, both kept as strings.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class ShedulePhoneResponse extends BaseHttpEntity {

    public static class VirtualNumberResult {
        // 	虚拟号
        public String virtual_number;
        //分机号
        public String extension_number;
    }

    public VirtualNumberResult data;
}
