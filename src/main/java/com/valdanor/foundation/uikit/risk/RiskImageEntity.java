/*
 * Body of the captcha request. result.pictures holds base64 data strings, and the image dialog
 * shows only the first.
 */
package com.valdanor.foundation.uikit.risk;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class RiskImageEntity extends BaseHttpEntity {
    public class RiskImageResult {
        List<String> pictures;
    }
    public RiskImageResult result;
}
