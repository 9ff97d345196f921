/*
 * Starts config upgrades. checkUpdate asks the config endpoint for the latest cv, checks the
 * response signature and passes the cv on. The processIncomingCv methods post each incoming cv
 * with its type to a dedicated handler thread, which forwards each message to MFetcher's queue and
 * marks it manual when the caller flagged an app-cold update. MFetcher therefore receives cvs one
 * at a time, in posting order. Failed checks are reported as a "check_failure" statistic through
 * Dispatcher, and the instance is a lazily created singleton.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.CommonResourceSupplier;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.BizHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.ResponseBody;

@SuppressWarnings("all")
public class MTrigger {
    private final static String TAG = "Mango.MTrigger";

    /**
     * These values travel in Message.arg1 so the handler can tell manual updates, which come from
     * appCold callers, apart from gateway ones.
     */
    private static final int GATEWAY_UPDATE = 0;
    private static final int MANUALLY_UPDATE = 1;
    private final static String FETCH_CV_URL_TEMPLATE = "https://cdn.example/mobile-config-api/app_config/%s/%s/%s/%s";

    private final static String HTJ_FETCH_CV_URL = "https://test.example/mobile-config-api/app_config/%s/%s/%s/%s";

    private final static String CV_PROCESSOR_HANDLER_THREAD = "BS#MangoCvPreProcessor";
    private final static int MESSAGE_INCOMING_CV = 1001;
    private Supplier<Handler> cvPreProcessor;
    private Supplier<BizHandler> cvPreProcessorNew;

    /**
     * The fetch URL is built from the test-environment flag, the app number, the environment, the
     * formatted app version and a fixed final segment, and the supplier is wrapped in
     * Functions.cache.
     */
    private final Supplier<String> fetchCvUrlSupplier = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            String url = RemoteConfig.instance().isHtjDevEnv() ? HTJ_FETCH_CV_URL : FETCH_CV_URL_TEMPLATE;
            return String.format(url, CommonResourceSupplier.mangoAppNumberSupplier.get(), CommonResourceSupplier.envSupplier.get(), MUtils.getFormatAppVersion(), "1");
        }
    });


    public static MTrigger get() {
        if (INSTANCE == null) {
            synchronized (MTrigger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MTrigger();
                }
            }
        }
        return INSTANCE;
    }


    private static volatile MTrigger INSTANCE;


    private MTrigger() {
        initNewHandler();
    }

    private void initNewHandler() {
        // The handler thread is created inside the supplier's get, so nothing is started until the
        // first incoming cv asks for a handler. Messages on that handler are handled serially, in
        // posting order.
        cvPreProcessorNew = Functions.cache(new Supplier<BizHandler>() {
            @Override
            public BizHandler get() {
                Looper looper = ThreadPool.instance().newHandlerThread(ThreadBiz.BS, CV_PROCESSOR_HANDLER_THREAD).getLooper();
                return ThreadPool.instance().newHandler(ThreadBiz.BS, looper, new BizHandler.Callback() {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MESSAGE_INCOMING_CV:
                                // Messages whose payload is not a Pair of two Strings are dropped
                                // silently, as are messages with unknown what codes.
                                if (!(msg.obj instanceof Pair)) {
                                    break;
                                }
                                Object first = ((Pair) msg.obj).first;
                                Object second = ((Pair) msg.obj).second;
                                if (!(first instanceof String) || !(second instanceof String)) {
                                    break;
                                }
                                String incomingCv = (String) first;
                                String type = (String) second;
                                // arg1 was set by processIncomingCvNew; MANUALLY_UPDATE becomes
                                // the true flag passed to MFetcher.
                                MFetcher.get().enqueue(Pair.create(incomingCv, type), msg.arg1 == MANUALLY_UPDATE);
                                break;
                            default:
                                break;
                        }

                    }
                });
            }
        });
    }

    public void checkUpdate(final String from) {
        // Only the main process checks for updates; other processes return without sending a
        // request or a statistic.
        if (!MUtils.isMainProcess()) {
            return;
        }
        Logger.log(TAG, "start checkUpdate. url: " + fetchCvUrlSupplier.get());
        // callbackOnMain(false) keeps the callbacks off the main thread, where the body is read
        // and parsed below.
        QuickCall.ofSDK(fetchCvUrlSupplier.get()).callbackOnMain(false).build()
                .enqueue(new QuickCall.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> httpResp) {
                        boolean succeed = false;
                        if (httpResp != null && httpResp.isSuccessful()) {
                            okhttp3.Response rawResponse = httpResp.rawResponse();
                            ResponseBody responseBody = httpResp.body();
                            if (responseBody != null) {
                                try {
                                    byte[] bodyBytes = responseBody.bytes();
                                    // The signature is checked over the raw response and the exact
                                    // body bytes before they are parsed. An IOException from
                                    // reading or verifying goes to onFailure, which also reports a
                                    // signature error when it is a FrozenUpgradeException with
                                    // SignVerifyFailure.
                                    SignVerifyInterceptor.verify(new Pair<>(rawResponse, bodyBytes));

                                    // The bytes are decoded with the platform default charset,
                                    // which is UTF-8 on Android.
                                    String jsonRet = new String(bodyBytes);
                                    FetchCvResp json = GsonUtil.fromJson(jsonRet, FetchCvResp.class);
                                    // A missing body, a null parse result or a null cv leaves
                                    // succeed false, which triggers the check_failure report
                                    // below.
                                    if (json != null && json.cv != null) {
                                        Logger.log(TAG, "checkUpdate result: " + json.cv);
                                        processIncomingCv(json.cv, from);
                                        succeed = true;
                                    }
                                } catch (IOException e) {
                                    onFailure(e);
                                    // Returning here stops the failure statistic from being sent
                                    // twice, once by onFailure and again by the check below.
                                    return;
                                }
                            }
                        }

                        if (!succeed) {
                            Logger.log(TAG, "checkUpdate fail. " + (httpResp == null || httpResp.rawResponse() == null ? " empty response" : httpResp.rawResponse().toString()));
                            Dispatcher.get().onConfigUpdateStatEvent("check_failure", null);
                        }
                    }

                    @Override
                    public void onFailure(IOException exception) {
                        MLog.e("MTrigger checkUpdate fail. " + exception.getMessage());
                        // Only a signature-verification failure is also reported to MReporter;
                        // every failure still sends check_failure.
                        if (exception instanceof FrozenUpgradeException) {
                            FrozenUpgradeException e = (FrozenUpgradeException) exception;
                            if (e.errorCode == ErrorCode.SignVerifyFailure) {
                                MReporter.report(ErrorCode.CheckUpdateFailure.code, "Sign verify failure");
                            }
                        }
                        Dispatcher.get().onConfigUpdateStatEvent("check_failure", null);
                    }
                });
    }


    public void processIncomingCv(final String incomingCv, boolean appCold, String type) {
        processIncomingCvNew(incomingCv, appCold, type);
    }

    public void processIncomingCvNew(final String incomingCv, boolean appCold, String type) {
        // Each call obtains a fresh message, and appCold true maps to MANUALLY_UPDATE in arg1. For
        // example, processIncomingCv(cv, type) sends GATEWAY_UPDATE.
        Message message = cvPreProcessorNew.get().obtainMessage("configUpdate", MESSAGE_INCOMING_CV);
        message.obj = Pair.create(incomingCv, type);
        message.arg1 = appCold ? MANUALLY_UPDATE : GATEWAY_UPDATE;
        cvPreProcessorNew.get().sendMessage("configUpdate", message);
    }

    public void processIncomingCv(final String incomingCv, String type) {
        processIncomingCv(incomingCv, false, type);
    }

    /**
     * Gson target for the check response; only the "cv" field is read.
     */
    static class FetchCvResp implements Serializable {
        @SerializedName("cv")
        String cv;
    }
}
