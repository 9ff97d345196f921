/*
 * Response whose data carries a single postcode string.
 */
package com.valdanor.deliver.personal.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

/**
 * qr_code_response
 */
public class QrCodeResponse extends BaseHttpEntity {
    public QrCode data;

    public static class QrCode {
        public String postcode;
    }

}
