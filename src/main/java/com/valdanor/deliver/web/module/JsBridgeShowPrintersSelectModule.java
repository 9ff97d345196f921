/*
 * Opens the printer manager screen from a JS call and relays the printer selection back to the
 * page. showPrintersSelect routes to "printer_manager" with request code 2, then, when the hosting
 * activity is a WebActivity, registers a consumer there that forwards whatever response the
 * activity hands it to the JS callback. setContext must be called first, because the route and the
 * activity check both read the stored context.
 */
package com.valdanor.deliver.web.module;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.router.UrlRouter;

public class JsBridgeShowPrintersSelectModule implements JsContextAware {
    public static PatchInvoker efixTag;

    public static final String TAG = "Module_showPrintersSelect";

    private JsBridgeContext context;

    /**
     * Holds the latest callback passed to showPrintersSelect; the consumer below forwards to the
     * captured parameter, not to this field.
     */
    public JsApiResponseCallback callback;

    @JsInterface
    public void showPrintersSelect(String data, JsApiResponseCallback callback) {
        if (PatchProxy.handleWithParam(new Object[]{data, callback}, this, efixTag, false, 2592).handled) {
            return;
        }
        this.callback = callback;
        UrlRouter.getInstance()
                .buildRouter("printer_manager")
                .with("from", "js")
                .requestCode(2)
                .go(context.activity);
        // For any other activity type no consumer is registered, so nothing here forwards a
        // selection.
        if (context.activity != null && context.activity instanceof WebActivity) {
            ((WebActivity) context.activity).setPrinterCallback(new Consumer2<JsApiReponse>() {
                public PatchInvoker efixTag;

                @Override
                public void accept(JsApiReponse jsApiReponse) {
                    if (PatchProxy.handleWithParam(new Object[]{jsApiReponse}, this, efixTag, false, 2604).handled) {
                        return;
                    }
                    if (callback != null) {
                        callback.onResponse(jsApiReponse);
                    }
                }
            });
        }
    }

    @Override
    public void setContext(JsBridgeContext jsContext) {
        this.context = jsContext;
    }
}
