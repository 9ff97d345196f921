/*
 * Connects the RemoteConfig library to app services and finishes AB and config setup at startup.
 * init passes RemoteConfig an RcProvider that supplies MMKV stores, metadata, push-message
 * delivery, request headers, the user token, ABI names, hosts, key lookups and debug switches.
 * RemoteConfig.init runs first; the PMM interceptor, the login handler and the debugger setup that
 * follow all go through RemoteConfig.instance(). The class is also a MessageReceiver, registered
 * for login status changes so each change passes the current auth token to RemoteConfig.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.melvetor.android.common.auth.AuthTokenSource;
import com.melvetor.android.common.util.AbiUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.abtest.AbTestInitializer;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.BaseReportParams;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;
import com.valdanor.pinduoduo.arch.config.IControlCenter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RcProvider;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.interceptor.IPMMInterceptor;
import com.valdanor.pinduoduo.pmm.interceptor.PMMInterceptorType;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvCompatImpl;
import com.valdanor.pinduoduo.remote_config_default_impl.Security;
import com.valdanor.pinduoduo.startup.ExpHelper;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.startup.core.AbTestImpl;
import com.valdanor.startup.core.ConfigurationImpl;
import com.valdanor.startup.core.ControlCenterImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemoteConfigInitTask implements MessageReceiver, InitTask {

    @Override
    public void init(Application application) {
        PLog.i("RemoteConfigInitTask", "RemoteConfigInitTask init: " + PddActivityThread.currentProcessName());

        RemoteConfig.init(new RcProvider() {
            @Override
            public Supplier<MyMMKV> createKv(String name, boolean multiProcess) {
                // The MmkvCompatImpl is constructed only inside the inner supplier's get, with the
                // requested name and multi-process flag; Functions.cache wraps that supplier.
                return Functions.cache(new Supplier<MyMMKV>() {
                    @Override
                    public MyMMKV get() {
                        return new MmkvCompatImpl(name, multiProcess);
                    }
                });
            }

            @Override
            public MetaInfo provideMetaInfo() {
                // Fixed metadata strings passed straight to MetaInfo.
                return new MetaInfo(
                        "09602",
                        "096",
                        "delivery_Android"
                );
            }

            @Override
            public void registerLongLinkMsgListener(OnLongLinkMsgListener listener) {
                // The handler is registered for biz type 380004 and also checks bizType per
                // message, returning false for a null message, a null listener or any other type
                // so the message is not claimed; a match forwards msgBody and returns true.
                Titan.registerTitanPushHandler(380004, new ITitanPushHandler() {
                    @Override
                    public boolean handleMessage(TitanPushMessage titanPushMessage) {
                        if (titanPushMessage == null || listener == null) {
                            Logger2.info("RemoteConfigInitTask", "titanPushMessage null");
                            return false;
                        }
                        Logger2.info("RemoteConfigInitTask", "handleMessage:" + titanPushMessage.bizType);
                        if(titanPushMessage.bizType != 380004){
                            return false;
                        }
                        listener.handleMessage(titanPushMessage.msgBody);
                        return true;
                    }
                });
            }

            @Override
            public Map<String, String> getRequestExtraHeader() {
                return HttpUtils.buildHeaders();
            }

            @Override
            public String provideUid() {
                // No account manager yields an empty string; otherwise the token comes from the
                // AppContext account manager that BaseKitInitTask installs.
                AuthTokenSource authTokenSource = AppContext.getInstance().getAccountManager();
                if (authTokenSource == null) {
                    return "";
                } else {
                    return authTokenSource.getAuthToken();
                }
            }

            @Override
            public void pmmReport(long a, Map<String, String> b, Map<String, String> c, Map<String, Long> d) {
            }

            @Override
            public void autoTriggerTrack(Map<String, String> pageContext) {
            }

            @Override
            public IControlCenter getControlCenter() {
                // A new ControlCenterImpl is created on every call.
                return new ControlCenterImpl();
            }

            @Override
            public String getAppArch() {
                return AbiUtils.getAppAbi(Foundation.instance().app());
            }

            @Override
            public String getRunTimeArch() {
                // Picks between two fixed ABI names by runtime bitness only: a 64-bit runtime
                // gives arm64-v8a, anything else armeabi-v7a.
                if (AbiUtils.is64BitRuntime()) {
                    return "arm64-v8a";
                } else {
                    return "armeabi-v7a";
                }
            }

            @Override
            public HostProvider getHost() {
                return new HostProvider() {
                    @Override
                    public String expHost(boolean isHttps) {
                        // Only the experiment host is resolved, from ServiceEnv by scheme; the
                        // other three hosts return null.
                        return ServiceEnv.getTakeApiHost(isHttps);
                    }

                    @Override
                    public String abHost() {
                        return null;
                    }

                    @Override
                    public String configCdnHost() {
                        return null;
                    }

                    @Override
                    public String configCheckHost() {
                        return null;
                    }
                };
            }

            @Override
            public String getSecretKey(int index) {
                // The index is passed unchanged to Security, both here for the key and below for
                // the IV.
                return Security.getString(index);
            }

            @Override
            public byte[] getIv(int index) {
                return Security.getByte(index);
            }

            @Override
            public boolean isForeground() {
                return Foundation.instance().appTools().isForeground();
            }

            @Override
            public DebugSwitchInfo provideDebugSwitchInfo() {
                // Logging or debug builds get DebugSwitchInfo(false, true, true); every other
                // build falls back to the interface's default.
                if (AppBuildInfo.isLoggingEnabled() || AppBuildInfo.isDebugMode()) {
                    return new DebugSwitchInfo(false, true, true);
                }
                return RcProvider.super.provideDebugSwitchInfo();
            }
        });


        // Called after RemoteConfig.init, since the interceptor's tag lookup goes through
        // RemoteConfig.instance().
        registerPmmInterceptor();
        initAbAndConfig();

        // Registration follows RemoteConfig setup, so a login change handled by onReceive always
        // finds RemoteConfig initialized.
        MessageCenter.getInstance().register(this, Arrays.asList(
                "message_login_status_change"));

        if (AppBuildInfo.isLoggingEnabled() || AppBuildInfo.isDebugMode()) {
            initDebugger();
        }
    }

    private void initDebugger() {
        // The build check repeats the caller's, so this method stays limited to logging or debug
        // builds on its own.
        if ((AppBuildInfo.isLoggingEnabled() || AppBuildInfo.isDebugMode())) {
            PLog.i("RemoteConfigInitTask", "initDebugger: " + PddActivityThread.currentProcessName());
            // The three debuggers are fetched from RemoteConfig and not kept here.
            RemoteConfig.instance().getAbDebugger();
            RemoteConfig.instance().getConfigDebugger();
            RemoteConfig.instance().getMonikaDebugger();
        }
    }

    private void registerPmmInterceptor() {
        PMMReport.getInstance().registerInterceptor(PMMInterceptorType.EXP, new IPMMInterceptor() {
            @Override
            public void intercept(BaseReportParams pmmData) {
                // A null report is skipped; otherwise its type, creation time and all four tag
                // maps go to attachAbTag.
                if (pmmData == null) {
                    return;
                }

                long date = pmmData.getCreateTime();

                attachAbTag(
                        pmmData.getType(), date, pmmData.getTags(), pmmData.getExtras(),
                        pmmData.getLongFields(), pmmData.getFloatFields());
            }
        });
    }

    private static void attachAbTag(
            ReportType type,
            long date,
            Map<String, String> stringTags,
            Map<String, String> objectTags,
            Map<String, List<Long>> numberTags,
            Map<String, List<Float>> floatTags) {
        // Only CUSTOM_REPORT and CUSTOM_ERROR_REPORT are tagged; a null or any other type returns
        // before RemoteConfig is queried.
        if (type == null
                || (!ReportType.CUSTOM_REPORT.equals(type) && !ReportType.CUSTOM_ERROR_REPORT.equals(type))) {
            return;
        }

        // The tag lookup receives all four maps and the report time. Example: a CUSTOM_REPORT
        // whose lookup yields tag T puts ab_tag=T into stringTags; an empty or null tag leaves the
        // maps unchanged.
        String tag =
                RemoteConfig.instance()
                        .getExpTagForReport(true, type, date, stringTags, objectTags, numberTags, floatTags);
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        // stringTags is checked only after the lookup, so a null map still triggers the query but
        // gets no tag.
        if (stringTags == null) {
            return;
        }
        SafeUtil.put(stringTags, "ab_tag", tag);
    }

    private void initAbAndConfig() {
        // Provider and delegate classes are set before the two ready calls below, so the
        // implementations are registered before either helper is marked ready.
        AbTestInitializer.setProviderClass(AbTestImpl.class);

        ConfigServiceProxy configServiceProxy = ConfigServiceProxy.getInstance();
        configServiceProxy.setDelegateClass(ConfigurationImpl.class);

        // Live A/B values can be read from here on: the cold-start helpers stop serving only
        // their stored values.
        StartupAbHelper.setReady();
        ExpHelper.setApolloReady();
    }

    @Override
    public void onReceive(com.valdanor.pinduoduo.basekit.message.Message2 message) {
        // Null messages and empty names are ignored before hashing.
        if (message == null || TextUtils.isEmpty(message.name)) {
            return;
        }
        // The switch compares the name's hash first; the exact name check under the case sends any
        // other name with an equal hash to break.
        switch (SafeUtil.hash(message.name)) {
            case -1014290929: {
                if (!SafeUtil.isEqual(message.name, "message_login_status_change")) {
                    break;
                }
                // The current auth token is read at message time and passed to RemoteConfig as the
                // user id.
                String userId = AppContext.getInstance().getAccountManager().getAuthToken();
                PLog.i("RemoteConfigInitTask", "login status changed");
                RemoteConfig.instance().onLoggingStateChanged(userId);
                break;
            }
        }
    }
}
