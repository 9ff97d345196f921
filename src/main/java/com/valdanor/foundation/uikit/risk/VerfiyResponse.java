/*
 * Body of the SMS send request. result.sign is kept by the phone dialog and returned with the
 * code.
 */
package com.valdanor.foundation.uikit.risk;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class VerfiyResponse extends BaseHttpEntity {
    public class VerfiyResult {
        String sign;
    }
    public VerfiyResult result;
}
