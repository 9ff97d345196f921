/*
 * Supplies the web addresses of the agreement and privacy pages, plus an older helper that opens a
 * web page. Each getter formats its string resource with the value of ServiceEnv.getTakeApiUrl()
 * as the argument, so the returned link follows the current service environment instead of a fixed
 * host.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.Context;
import android.os.Bundle;

import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.util.StringFacade;
import com.valdanor.router.Router;

public class AgreementUtil {

    /**
     * Reads the URL from a string resource and hands it to the router's web_activity page under
     * the "url" key; unlike the getters below, it does not insert the API address into the string.
     */
    @Deprecated
    public static void openWebPageByResId(Context context, int resId) {
        Bundle bundle = new Bundle();
        bundle.putString("url", context.getResources().getString(resId));
        Router.build("web_activity").with(bundle).go(context);
    }

    public static String getServiceAgreementUrl() {
        return StringFacade.getString(R.string.service_agreement_url, ServiceEnv.getTakeApiUrl());
    }

    public static String getPrivacyServiceAgreementUrl() {
        return StringFacade.getString(R.string.privacy_service_agreement_url, ServiceEnv.getTakeApiUrl());
    }

    public static String getPrivacyPolicyUrl() {
        return StringFacade.getString(R.string.privacy_policy_summary_url, ServiceEnv.getTakeApiUrl());
    }

    public static String getPersonalInfoShareListUrl() {
        return StringFacade.getString(R.string.personal_info_share_list_url, ServiceEnv.getTakeApiUrl());
    }

    public static String getPersonalInfoAssembleListUrl() {
        return StringFacade.getString(R.string.personal_info_assemble_list_url, ServiceEnv.getTakeApiUrl());
    }
}
