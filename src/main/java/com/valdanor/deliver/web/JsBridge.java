/*
 * Lets a WebView page call native modules through one JavaScript-visible method, invoke, which
 * takes a short module name and a JSON string holding an integer identifier and a request object.
 * The constructor fills a table from "Module_"-prefixed names to module classes. Each call builds
 * a fresh instance of the looked-up class, hands it the shared JsBridgeContext, and reflectively
 * calls the public method named after the module, provided it carries @JsInterface. Results return
 * through NativeCallback, which wraps them with the identifier and module name and passes them to
 * the context's sender. Unknown or uncreatable modules answer with code 60001, and a missing or
 * unannotated method or a failed invocation answers with 60002.
 */
package com.valdanor.deliver.web;

import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.module.JSBridgeBackToPage;
import com.valdanor.deliver.web.module.JSBridgeLogError;
import com.valdanor.deliver.web.module.JSBridgePageSourceStack;
import com.valdanor.deliver.web.module.JsBridgeAudioPlayModule;
import com.valdanor.deliver.web.module.JsBridgeClosePageModule;
import com.valdanor.deliver.web.module.JsBridgeGetLocationModule;
import com.valdanor.deliver.web.module.JsBridgeGetPhotoModule;
import com.valdanor.deliver.web.module.JsBridgeGetUserInfoDataModule;
import com.valdanor.deliver.web.module.JsBridgeLoginModule;
import com.valdanor.deliver.web.module.JsBridgeMakePhoneCallModule;
import com.valdanor.deliver.web.module.JsBridgeNavigateToModule;
import com.valdanor.deliver.web.module.JsBridgeOpenURLModule;
import com.valdanor.deliver.web.module.JsBridgePostAddressDataToNativeModule;
import com.valdanor.deliver.web.module.JsBridgePostEventModule;
import com.valdanor.deliver.web.module.JsBridgeRedirectToModule;
import com.valdanor.deliver.web.module.JsBridgeSaveImageModule;
import com.valdanor.deliver.web.module.JsBridgeSetClipboardDataModule;
import com.valdanor.deliver.web.module.JsBridgeShareModule;
import com.valdanor.deliver.web.module.JsBridgeShowPrintersSelectModule;
import com.valdanor.deliver.web.module.JsBridgeStartPrintingModule;
import com.valdanor.deliver.web.module.JsBridgeSystemInfoModule;
import com.valdanor.deliver.web.module.JsBridgeWxPayModule;
import com.valdanor.deliver.web.module.JsBridgegetConnectedPrintersModule;
import com.valdanor.deliver.web.module.JsJumpAppStore;
import com.valdanor.deliver.web.module.JsWxLaunchMiniProgramModule;
import com.valdanor.deliver.web.module.record.JsBridgeRecordModule;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsBridge {

    /**
     * Callbacks keyed by the page's request identifier. An entry lives only for the duration of
     * one invoke call, which lets respondWithError find the callback to answer.
     */
    private Map<Integer, JsApiResponseCallback> callbacks = new HashMap<>();
    /**
     * The keys are matched against "Module_" plus the name the page sends, and the method called
     * is that unprefixed name.
     */
    private Map<String, Class<? extends JsContextAware>> moduleClasses = new HashMap<>();
    JsBridgeContext context;

    public JsBridge(JsBridgeContext context) {
        this.context = context;
        SafeCollections.put(moduleClasses, "Module_navigateTo", JsBridgeNavigateToModule.class);
        SafeCollections.put(moduleClasses, "Module_getConnectedPrinters", JsBridgegetConnectedPrintersModule.class);
        SafeCollections.put(moduleClasses, "Module_makePhoneCall", JsBridgeMakePhoneCallModule.class);
        SafeCollections.put(moduleClasses, "Module_startPrinting", JsBridgeStartPrintingModule.class);
        SafeCollections.put(moduleClasses, "Module_closePage", JsBridgeClosePageModule.class);
        SafeCollections.put(moduleClasses, "Module_getSystemInfo", JsBridgeSystemInfoModule.class);
        SafeCollections.put(moduleClasses, "Module_redirectTo", JsBridgeRedirectToModule.class);
        SafeCollections.put(moduleClasses, "Module_login", JsBridgeLoginModule.class);
        SafeCollections.put(moduleClasses, "Module_videoRecording", JsBridgeRecordModule.class);
        SafeCollections.put(moduleClasses, "Module_saveImage", JsBridgeSaveImageModule.class);
        SafeCollections.put(moduleClasses, "Module_getLocation", JsBridgeGetLocationModule.class);
        SafeCollections.put(moduleClasses, "Module_setClipboardData", JsBridgeSetClipboardDataModule.class);
        SafeCollections.put(moduleClasses, "Module_getUserInfo", JsBridgeGetUserInfoDataModule.class);
        SafeCollections.put(moduleClasses, "Module_showPrintersSelect", JsBridgeShowPrintersSelectModule.class);
        SafeCollections.put(moduleClasses, "Module_wxPay", JsBridgeWxPayModule.class);
        SafeCollections.put(moduleClasses, "Module_postEvent", JsBridgePostEventModule.class);
        SafeCollections.put(moduleClasses, "Module_openURL", JsBridgeOpenURLModule.class);
        SafeCollections.put(moduleClasses, "Module_postAddressDataToNative", JsBridgePostAddressDataToNativeModule.class);
        SafeCollections.put(moduleClasses, "Module_pageSourceStack", JSBridgePageSourceStack.class);
        SafeCollections.put(moduleClasses, "Module_backToPage", JSBridgeBackToPage.class);
        SafeCollections.put(moduleClasses, "Module_getPhoto", JsBridgeGetPhotoModule.class);
        SafeCollections.put(moduleClasses, "Module_openPddDetailInStore", JsJumpAppStore.class);
        SafeCollections.put(moduleClasses, "Module_logError", JSBridgeLogError.class);
        SafeCollections.put(moduleClasses, "Module_audioPlay", JsBridgeAudioPlayModule.class);
        SafeCollections.put(moduleClasses, "Module_wxLaunchMiniProgram", JsWxLaunchMiniProgramModule.class);
        SafeCollections.put(moduleClasses, "Module_wxShare", JsBridgeShareModule.class);
    }

    @JavascriptInterface
    public void invoke(String module, String data) {
        // For example, module "getLocation" with data {"identifier":3,"request":{...}} resolves to
        // JsBridgeGetLocationModule.getLocation(String, JsApiResponseCallback). If "identifier" or
        // "request" is absent, get returns null and the next lines throw before any callback is
        // stored.
        JsonObject reqContext = GsonUtil2.fromJson(data, JsonObject.class);
        int identifier = reqContext.get("identifier").getAsInt();
        JsonObject param = reqContext.get("request").getAsJsonObject();
        String paramJson = param.toString();
        String methodName = "Module_" + module;
        PLog.i("DeliverJsBridge", "callNative, module: %s, method:%s, param: %s", methodName, module, paramJson);

        // A negative identifier stores no callback, so error replies reach nobody.
        if (identifier >= 0) {
            // A repeated identifier replaces the earlier entry for that key.
            SafeCollections.put(callbacks, identifier, new NativeCallback(identifier, module));
        }

        Class<? extends JsContextAware> clazz = SafeCollections.get(moduleClasses, methodName);

        if (clazz == null) {
            respondWithError(identifier, 60001,
                    SafeCollections.get(JsApiResponseCallback.CODE_MESSAGES, 60001));
            return;
        }

        JsContextAware moduleInstance;
        try {
            // newInstance needs a public no-argument constructor. Each call gets its own module
            // instance, and it must receive the context before its method runs.
            moduleInstance = clazz.newInstance();
            moduleInstance.setContext(context);
        } catch (Exception e) {
            respondWithError(identifier, 60001,
                    SafeCollections.get(JsApiResponseCallback.CODE_MESSAGES, 60001));
            return;
        }

        try {
            // getMethod finds only public methods, including inherited ones, whose parameters are
            // exactly (String, JsApiResponseCallback).
            Method method = clazz.getMethod(module, String.class, JsApiResponseCallback.class);
            Annotation[] annotations = method.getDeclaredAnnotations();
            PLog.w("DeliverJsBridge", "annotations size: %d", annotations.length);
            // only methods marked with @JsInterface may be called from the page
            boolean hasJsApi = false;
            for (Annotation annotation : annotations) {
                if (annotation instanceof JsInterface) {
                    hasJsApi = true;
                    break;
                }
            }
            if (hasJsApi) {
                // The module holds its own reference to the callback, so removing the map entry
                // right after invoke still allows an asynchronous reply. An exception thrown
                // inside the module surfaces here and becomes a 60002 reply.
                method.invoke(moduleInstance, param.toString(), SafeCollections.get(callbacks, identifier));
                callbacks.remove(identifier);
                return;
            }
            respondWithError(identifier, 60002,
                    JsApiResponseCallback.CODE_MESSAGES.get(60002));
        } catch (Exception e) {
            respondWithError(identifier, 60002,
                    SafeCollections.get(JsApiResponseCallback.CODE_MESSAGES, 60002));
        }
    }

    /**
     * One instance per request. It remembers the identifier and the unprefixed module name so the
     * page can match a reply to its call.
     */
    private class NativeCallback implements JsApiResponseCallback {

        private String methodName;
        private int identifier;

        public NativeCallback(int identifier, String method) {
            this.methodName = method;
            this.identifier = identifier;
        }

        public int getIdentifier() {
            return identifier;
        }

        @Override
        public void onResponse(JsApiReponse reponse) {
            try {
                JSONObject object = new JSONObject();
                object.put("identifier", getIdentifier());
                object.put("name", getMethodName());
                JSONObject obj = new JSONObject(GsonUtil2.toJson(reponse));
                object.put("response", obj);
                context.sender.onResult(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getMethodName() {
            return methodName;
        }
    }

    /**
     * Replies with a failure response carrying the code, the message and an empty JSON payload,
     * but only if a callback is registered for the identifier. Afterwards the entry is dropped so
     * it cannot answer twice through this map.
     */
    private void respondWithError(int identifier, int code, String message) {
        PLog.e("DeliverJsBridge", "call native failed callbackId=%s,errorCode=%s,errorMessage=%s", identifier, code, message);
        JsApiReponse<JsonObject> reponse = new JsApiReponse<JsonObject>(false, code, message, new JsonObject());
        Safe.CollectionOptional.of(SafeCollections.get(callbacks, identifier))
                .ifPresent(cb -> cb.onResponse(reponse));
        callbacks.remove(identifier);
    }
}
