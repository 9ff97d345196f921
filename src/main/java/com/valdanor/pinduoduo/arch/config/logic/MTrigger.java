/*
 * Asks the config server for the latest config version and feeds versions into the fetch pipeline
 * on a dedicated handler thread. checkUpdate, run only in the main process, downloads a small JSON
 * body, checks its signature and passes the cv it names to processCvDefault. processCv and
 * sendCvMessage wrap a cv, machine id and priority flag into a message, which the handler thread
 * unpacks and queues on ConfigFetcher. Failed checks are reported as a check_failure stat event,
 * and signature failures also as an error code.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.internal.util.CachedMetaSuppliers;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.ResponseBody;

public class MTrigger {
    private static final String TAG = "PinRC.MTrigger";

    /**
     * volatile so the double-checked locking in get never hands another thread a half-built
     * instance.
     */
    private static volatile MTrigger INSTANCE;

    private static final int RESULT_NONE = 0;
    private static final int RESULT_UPDATED = 1;

    private static final String PROTOCOL_PREFIX = "https://";
    /**
     * Placeholders, in order: config app number, environment, formatted app version and a fixed 1.
     */
    private static final String APP_CONFIG_PATH = "/mobile-config-api/app_config/%s/%s/%s/%s";
    private static final String CDN_CONFIG_URL = PROTOCOL_PREFIX + "cdn.config.example" + APP_CONFIG_PATH;
    private static final String TEST_CONFIG_URL = PROTOCOL_PREFIX + "test.config.example" + APP_CONFIG_PATH;

    private final Supplier<String> checkUrl = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            boolean isTestEnv = RemoteConfig.instance().isHtjDevEnv();

            String confHost = RemoteConfig.getRcProvider().getHost().configCheckHost();
            String url;
            if(!TextUtils.isEmpty(confHost)){
                url = PROTOCOL_PREFIX + confHost + APP_CONFIG_PATH;
            } else if (!isTestEnv) {
                url = CDN_CONFIG_URL;
            } else {
                url = TEST_CONFIG_URL;
            }
            return SafeFormatUtils.format(
                    url,
                    CachedMetaSuppliers.configAppNumber.get(),
                    CachedMetaSuppliers.environment.get(),
                    MUtils.getFormatAppVersion(), "1");
        }
    });

    private static final int MSG_PROCESS_CV = 1001;
    private static final String HANDLER_THREAD_NAME = "BS#CvPreProcessor";

    /**
     * Built on first use together with the BS#CvPreProcessor thread it runs on, so constructing
     * MTrigger starts no thread.
     */
    private Supplier<PddHandler> handler;

    private MTrigger() {
        initHandler();
    }

    private void initHandler(){
        handler = Functions.cache(new Supplier<PddHandler>() {
            @Override
            public PddHandler get() {
                Looper looper = ThreadPool.getInstance().obtainBizHandlerThread(
                        ThreadBiz.BS,
                        HANDLER_THREAD_NAME
                ).getLooper();
                return ThreadPool.getInstance().newHandler(
                        ThreadBiz.BS,
                        looper,
                        new PddHandler.HandleCallback() {
                            @Override
                            public void handleMessage(Message m) {
                                // Messages of another kind, or whose payload is not a pair of two
                                // strings, are dropped silently.
                                if(m.what != MSG_PROCESS_CV){
                                    return;
                                }

                                if(!(m.obj instanceof Pair)){
                                    return;
                                }

                                if(!(((Pair) m.obj).first instanceof String) ||
                                        !(((Pair) m.obj).second instanceof String)){
                                    return;
                                }
                                String cv = ((Pair<String, String>) m.obj).first;
                                String machine = ((Pair<String, String>) m.obj).second;
                                // arg1 carries the force flag set by sendCvMessage: 1 means fetch
                                // with priority, anything else normal.
                                boolean priority = m.arg1 == 1;

                                // Runs on the handler thread, so cvs reach ConfigFetcher in the
                                // order they were sent.
                                ConfigFetcher.get().enqueueIncomingCv(Pair.create(cv, machine), priority);

                            }
                        });
            }
        });
    }

    /**
     * The unsynchronized read serves the common case; the second check inside the lock stops two
     * threads from each creating an instance.
     */
    public static MTrigger get() {
        if(INSTANCE == null){
            synchronized (MTrigger.class){
                if(INSTANCE == null){
                    INSTANCE = new MTrigger();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Shape of the check response body, such as {"cv":"123"}; only the cv field is read.
     */
    static class FetchCvResp implements Serializable {
        @SerializedName("cv")
        String cv;
    }

    public void checkUpdate(String machineId) {
        // Other processes never query the server; only the main process starts a check.
        if (!MUtils.isMainProcess()) {
            return;
        }

        Logger2.i(TAG, "start checkUpdate. url: " + checkUrl.get());
        QuickCall.ofSDK(checkUrl.get())
                .callbackOnMain(false)
                .build()
                .enqueue(new QuickCall.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(final Response<ResponseBody> response) {
                        // Stays RESULT_NONE unless a cv was parsed, which drives the failure stat
                        // below.
                        int result = RESULT_NONE;
                        if (response != null && response.isSuccessful()) {
                            okhttp3.Response doResp = response.rawResponse();
                            ResponseBody body = response.body();

                            if (body != null) {
                                byte[] bytes = null;
                                try {
                                    bytes = body.bytes();
                                    // The signature is checked over the raw response and body
                                    // bytes before parsing; a failure thrown as IOException goes
                                    // to onFailure and returns, so the stat event is sent once.
                                    SignVerifyInterceptor.verify(new Pair<>(doResp, bytes));
                                } catch (IOException e) {
                                    onFailure(e);
                                    return;
                                }

                                // Decoded with the platform default charset; a body without a cv
                                // field counts as a failure.
                                FetchCvResp cvResp = GsonUtil.fromJson(new String(bytes), FetchCvResp.class);
                                if (cvResp != null && cvResp.cv != null) {
                                    Logger2.i(TAG, "checkUpdate result: " + cvResp.cv);
                                    processCvDefault(cvResp.cv, machineId);
                                    result = RESULT_UPDATED;
                                }
                            }
                        }

                        if (result == RESULT_NONE) {
                            Logger2.i(TAG, "checkUpdate fail. " +
                                    (response == null || response.rawResponse() == null ?
                                            " empty response" : response.rawResponse().toString()));
                            Dispatcher.get().onConfigUpdateStatEvent("check_failure", null);
                        }
                    }

                    @Override
                    public void onFailure(IOException exception) {
                        Logger2.e(TAG, "MTrigger checkUpdate fail. " + exception.getMessage());
                        // FrozenUpgradeException with SignVerifyFailure is additionally reported
                        // as CheckUpdateFailure; every failure emits check_failure.
                        if(exception instanceof FrozenUpgradeException &&
                                ((FrozenUpgradeException) exception).errorCode == ErrorCode.SignVerifyFailure){
                            MReporter.report(ErrorCode.CheckUpdateFailure.code, "Sign verify failure");
                        }
                        Dispatcher.get().onConfigUpdateStatEvent("check_failure", null);
                    }
                });

    }

    public void processCv(String cv, boolean forceFetchImmediately, String machineId) {
        sendCvMessage(cv, forceFetchImmediately, machineId);
    }

    /**
     * Builds and posts the message the handler thread unpacks: the pair holds cv then machine id,
     * and arg1 is 1 for a forced fetch, 0 otherwise.
     */
    public void sendCvMessage(String cv, boolean forceFetchImmediately, String machineId) {
        Message msg = this.handler.get().obtainMessage(
                "RemoteConfig#processIncomingCv",
                MSG_PROCESS_CV
        );
        msg.obj = Pair.create(cv, machineId);
        msg.arg1 = forceFetchImmediately ? 1 : 0;

        this.handler.get().sendMessage("RemoteConfig#processIncomingCvNew", msg);
    }

    /**
     * Queues a cv without forcing an immediate fetch, as checkUpdate does for every version it
     * receives.
     */
    public void processCvDefault(String cv, String machineId) {
        processCv(cv, false, machineId);
    }
}
