/*
 * Builds the RemoteConfig instance at startup and keeps two statics that the rest of the module
 * reads: the MyMMKV supplier and the EventDispatcher. onInit must run before getMyMMKV or
 * getDispatcher, because both fields are assigned only there; before that getDispatcher returns
 * null and getMyMMKV throws NullPointerException. onInit times the creation of the listener
 * manager and dispatcher and picks a trigger by process type. It then starts store setup on an IO
 * thread, registers update hooks, and wraps the listener manager and trigger in a
 * RemoteConfigInternal.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.dispatch.ChangedKeyManager;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.trigger.ContextTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.NoopTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 创建 {@link RemoteConfig} 必须相关的组件和基础设施。
 */
public class Initializer {

    private static final String logTag = "PinRC.Initializer";

    private static EventDispatcher dispatcher;
    private static Supplier<MyMMKV> mmkvSupplier;

    public static MyMMKV getMyMMKV() {
        // Calls the supplier on every access, so the store is fetched lazily through whatever
        // supplier onInit received.
        return mmkvSupplier.get();
    }


    public static EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public static RemoteConfig onInit(Supplier<MyMMKV> mmkvSupplier) {
        Initializer.mmkvSupplier = mmkvSupplier;

        long onInitStart = System.currentTimeMillis();
        // 首先创建监听管理器
        ListenerManager listenerManager = ListenerManager.getInstance();
        long lmCostEnd = System.currentTimeMillis();

        // 创建事件分发器
        dispatcher = new EventDispatcher(listenerManager, Foundation.instance().app());
        long dispatcherCostEnd = System.currentTimeMillis();
        // Costs are differences of wall-clock stamps. For example, start 1000, lmCostEnd 1003 and
        // dispatcherCostEnd 1010 report lm-cost 3 and event-dispatcher-cost 7 ms.
        ReportUtils.reportCostTime("lm-cost", lmCostEnd - onInitStart);
        ReportUtils.reportCostTime("event-dispatcher-cost", dispatcherCostEnd - lmCostEnd);

        // 创建实质的主控对象 - 并将 dispatcher 传给它
        ContextTrigger engine;

        // Only the main or Titan process gets a MainTrigger; every other process gets a
        // NoopTrigger built on the same dispatcher.
        if (MUtils.isMainProcess() || MUtils.isTitanProcess()) {
            engine = new MainTrigger(dispatcher);
        } else {
            engine = new NoopTrigger(dispatcher);
        }

        // ConfigStoreDelegate creation (which resets CvvManager) and the delayed gray task run on
        // an IO thread, so onInit does not wait for them. The catch covers only a failure to
        // submit the task; exceptions thrown inside run() happen on the pool thread and are not
        // caught here.
        try {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#ConfigDelegateInit", new Runnable() {
                @Override
                public void run() {
                    ConfigStoreDelegate.get();
                    GrayUtils.scheduleDelayGrayTask();
                }
            });
        } catch (Throwable throwable) {
            Logger.e(logTag, "ConfigDelegate init error: " + SafeCollections.getMessage(throwable));
        }

        UpdateToDate.registerBroadcast();

        ChangedKeyManager.registerUpdateListener(listenerManager);

        // 将 listenerManager 与 engine 组装起来，作为 RemoteConfig 接口的实现类
        return new RemoteConfigInternal(listenerManager, engine);
    }

}
