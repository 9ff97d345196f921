/*
 * Callback that receives a JsApiReponse, plus a shared table mapping numeric response codes to
 * Chinese message text.
 */
package com.valdanor.deliver.web.callback;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.web.bean.JsApiReponse;

import java.util.HashMap;

public interface JsApiResponseCallback {
    /**
     * Code to Message
     */
    public static final HashMap<Integer, String> CODE_MESSAGES = new HashMap<Integer, String>() {
        public PatchInvoker efixTag;

        {
            // The anonymous map's initializer adds its four entries only when PatchProxy does not
            // handle the call; otherwise the table stays empty.
            if (!PatchProxy.proxyNoArgs(this, efixTag, false, 2515).isSupported) {
                put(0, "成功");
                put(60000, "请求失败");
                put(60001, "找不到moudle");
                put(60002, "找不到方法");
            }
        }
    };

    void onResponse(JsApiReponse response);
}
