/*
 * Declares the callback that receives a token error code together with the token, plus
 * message-center and key strings for passing those values. The placeholder only logs the code and
 * the token as converted by TokenLogHelper.toLoggable, not the raw string.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.util.TokenLogHelper;

public interface ITitanTokenErrorListener {
    String TAG = "ITitanTokenErrorListener";

    String MESSAGE_CENTER_KEY_FOR_TOKEN_ERROR_FROM_TITAN = "messsage_center_key_for_token_error_from_titan";
    String TITAN_TOKEN_ERROR_CODE = "titan_token_error_code";
    String ERROR_TOKEN_FROM_TITAN = "error_token_from_titan";

    void onTitanTokenError(int errCode, String token);

    ITitanTokenErrorListener PLACEHOLDER = new ITitanTokenErrorListener() {
        @Override
        public void onTitanTokenError(int errCode, String token) {
            Logger2.i(TAG, " errorCode tokenErrorCode:%d,token:%s", errCode, TokenLogHelper.toLoggable(token));
        }
    };
}
