/*
 * Response whose data carries one text description of a verification code.
 */
package com.valdanor.deliver.perfactInfo;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class VerifyEntity extends BaseHttpEntity {
    public VerifyData data;

    public static class VerifyData {
        public String verifyCodeDesc;
    }
}
