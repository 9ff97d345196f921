/*
 * Wires the secure service layer to app infrastructure and schedules fetches of secure info. init
 * first initializes ServiceContext and SecureContext, then hands SecureServiceManager a storage
 * provider backed by an MMKV store, a logger forwarding to Logger2, and a service answering AB,
 * config, foreground, native library and app id queries. It then applies SecurePatch under an AB
 * flag and queues SecureHttpCallUtil.requestSecureInfo calls on the Tool thread pool: one right
 * away when the app id is empty, otherwise after two seconds, plus a later call twenty minutes
 * after init.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.dynamicso.DySoLoadUtil;
import com.valdanor.foundation.basekit.secure.SecureHttpCallUtil;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.secure.SecureContext;
import com.valdanor.pinduoduo.secure.SecureNative;
import com.valdanor.pinduoduo.secure.SecurePatch;
import com.valdanor.pinduoduo.secure.SecureServiceManager;
import com.valdanor.pinduoduo.secure.base.SecureLog;
import com.valdanor.pinduoduo.secure.base.SecureStorage;
import com.valdanor.pinduoduo.service.ServiceContext;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class SecureInitTask implements InitTask {
    private static final String TAG = "SecureInitTask";

    @Override
    public void init(Application application) {
        // ServiceContext and SecureContext are initialized before any SecureServiceManager setter
        // below.
        ServiceContext.getInstance().init(application);
        SecureContext.init(application);

        // Each call reopens the stationSecureMmkv store by name rather than keeping a reference;
        // writes and removals call apply on the returned object.
        SecureServiceManager.setStorage(new SecureStorage.Provider() {
            @Override
            public String getString(String key, String value) {
                return MmkvFactory.open("stationSecureMmkv").getString(key, value);
            }

            @Override
            public void putString(String key, String value) {
                MmkvFactory.open("stationSecureMmkv").putString(key, value).apply();
            }

            @Override
            public void remove(String key) {
                MmkvFactory.open("stationSecureMmkv").remove(key).apply();
            }
        });

        // Every level maps directly onto the same-named Logger2 method; info has both a plain and
        // a format-argument variant.
        SecureServiceManager.setLogger(new SecureLog.Printer() {
            @Override
            public void verbose(String tag, String msg, Object... obj) {
                Logger2.verbose(tag, msg, obj);
            }

            @Override
            public void debug(String tag, String msg, Object... obj) {
                Logger2.debug(tag, msg, obj);
            }

            @Override
            public void info(String tag, String msg) {
                Logger2.info(tag, msg);
            }

            @Override
            public void info(String tag, String msg, Object... obj) {
                Logger2.info(tag, msg, obj);
            }

            @Override
            public void warn(String tag, String msg) {
                Logger2.warn(tag, msg);
            }

            @Override
            public void error(String tag, String msg, Object... obj) {
                Logger2.error(tag, msg, obj);
            }
        });

        SecureServiceManager.setService(new SecureServiceManager.Service() {
            @Override
            public boolean getAbBoolean(String key, boolean value) {
                // Each lookup is logged with its key, default and result, so every call adds one
                // log line.
                boolean ab = AbTestManager.getBoolean(key, value);
                PLog.i(TAG, "setServiceimpl key: %s, defVal: %s, ab: %s", key, value, ab);
                return ab;
            }

            @Override
            public String getConfiguration(String key, String value) {
                return ConfigServiceProxy.getInstance().getConfiguration(key, value);
            }

            @Override
            public boolean isForeground() {
                return Foundation.instance().appTools().isForeground();
            }

            @Override
            public int checkAndLoadSo(String tag) {
                // Return codes, as coded: 2 outside the main process, 1 when
                // ab_secure_switch_dycommon_15000 is off or when a download has been started, 0
                // after a successful load of a ready library, 99 if that load throws.
                if (!ProcessUtil.isMainProcess(PddActivityThread.getApplication())) {
                    return 2;
                }
                if (!AbTestManager.getBoolean("ab_secure_switch_dycommon_15000", true)) {
                    return 1;
                }
                if (PddSoLoader.checkSoReady(PddActivityThread.getApplication(), tag)) {
                    try {
                        PLog.i(TAG, "checkAndLoadSo %s is ready", tag);
                        PddSoLoader.loadLibrary(PddActivityThread.getApplication(), tag);
                        return 0;
                    } catch (Throwable t) {
                        SecureLog.error(TAG, "checkAndLoadSo %s" + t, tag);
                        return 99;
                    }
                }
                // Library not ready: request it through DySoLoadUtil and report 1 at once; the
                // load happens later in onSoReady, not within this call.
                List<String> soNameList = new ArrayList<>();
                soNameList.add(tag);
                DySoLoadUtil.checkAndFetchSo(
                        soNameList,
                        new DynamicSOTask.SoFetchCallback() {
                            @Override
                            public void onSoReady(String soName) {
                                // Loads tag, the single name in soNameList; a load failure is
                                // logged and not rethrown.
                                try {
                                    PddSoLoader.loadLibrary(
                                            PddActivityThread.getApplication(), tag);
                                } catch (Throwable t) {
                                    SecureLog.error(TAG, "checkAndLoadSo %s" + t, tag);
                                }
                            }

                            @Override
                            public void onSoFail(String soName, String error) {

                            }
                        });
                return 1;
            }


            @Override
            public boolean isDebugSwitchOn(String key, String value) {
                // The three debug-related answers in this service are fixed at false, independent
                // of build type.
                return false;
            }

            @Override
            public String getPid() {
                // Reads the same app id that init checks to choose between the immediate and the
                // delayed secure-info request.
                String pid = AppContext.getInstance().getAppId();
                PLog.i(TAG, "get pid: " + pid);
                return pid;
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public boolean isTestEnv() {
                return false;
            }
        });

        // The patch is on unless its AB flag is turned off. (The modified OkHttp's static fix
        // switch, af.b(true) under AB ab_deliver_okhttp_fix_12600, has no stock OkHttp equivalent.)
        if (AbTestManager.getBoolean("ab_deliver_13200", true)) {
            SecurePatch.apply();
        }

        // The app id decides the timing of the first request on the Tool pool: at once when it is
        // empty, after 2000 ms when it is set.
        if (TextUtils.isEmpty(AppContext.getInstance().getAppId())) {
            // fetch sectet info immediately
            ThreadPool.getInstance()
                    .computeTask(
                            ThreadBiz.Tool,
                            "SecureInitTask#init",
                            () -> initSecureImmediate(application));
        } else {
            // Logs whether SecureNative reports its library loaded before scheduling the delayed
            // request.
            PLog.i(TAG, "isLibraryLoaded: " + SecureNative.isLibraryLoaded());
            // app id is not null, wait some seconds
            ThreadPool.getInstance()
                    .delayTask(
                            ThreadBiz.Tool,
                            "SecureInitTask#init",
                            () -> initSecureDelayed(application),
                            2000L);
        }

        // Runs regardless of the app id branch: 1000L * 60 * 20 = 1,200,000 ms, that is 20 minutes
        // after init, a request with argument 5.
        ThreadPool.getInstance()
                .delayTask(
                        ThreadBiz.Tool,
                        "SecureInitTask#init2",
                        () -> initSecureLate(application),
                        1000L * 60 * 20);
    }

    private static void initSecureImmediate(Application application) {
        SecureHttpCallUtil.requestSecureInfo(application, 1);
    }

    /**
     * The immediate and delayed paths make the same request with argument 1; only their scheduling
     * differs.
     */
    private static void initSecureDelayed(Application application) {
        SecureHttpCallUtil.requestSecureInfo(application, 1);
    }

    private static void initSecureLate(Application application) {
        // The late request passes 5 instead of the 1 used by the earlier two.
        SecureHttpCallUtil.requestSecureInfo(application, 5);
    }
}
