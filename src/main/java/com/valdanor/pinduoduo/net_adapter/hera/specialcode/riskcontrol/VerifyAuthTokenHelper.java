/*
 * Builds the optional VerifyAuthToken header pair for an outgoing URL. It extracts the API path
 * and takes the current unexpired token from VerifyAuthTokenProcessor. The pair is produced only
 * when both exist and the API is not in the configured blacklist.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.util.List;

public class VerifyAuthTokenHelper {
    /**
     * Returns null for an empty URL, a missing or expired token, or a blacklisted API, so callers
     * must handle null.
     */
    public static Pair<String, String> createVerifyAuthTokenPair(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }
        String api = UrlUtils2.extractApi(url);
        String token = VerifyAuthTokenProcessor.getToken();
        boolean canAttachVerifyAuthToken = canAttachVerifyAuthToken(api,token);
        if (canAttachVerifyAuthToken){
            Logger2.debug("VerifyAuthToken","add verifyAuthToken");
            return new Pair<>("VerifyAuthToken",token);
        }else {
            return null;
        }
    }
    
    private static boolean canAttachVerifyAuthToken(String currentApi, String token){
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(currentApi)) {
            return false;
        }
    
        // The blacklist is re-read from config on every call and defaults to an empty JSON array,
        // so every API is allowed when the key is unset.
        List<String> blackList = JSONFormatUtils.fromJson2List(ConfigServiceProxy.getInstance().getConfiguration("RiskControl.black_list_verify_auth_token_apis", "[]"), String.class);
        boolean canAdd = !UrlUtils.isInList(currentApi,blackList);
        if (!canAdd) {
            Logger2.info("VerifyAuthToken","currentApi:" + currentApi + "\t in black list, can not add verifyAuthToken");
        }
    
        return canAdd;
    }
}
