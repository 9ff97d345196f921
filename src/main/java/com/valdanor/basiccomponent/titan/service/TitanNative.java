/*
 * A process-wide singleton that starts and stops the native Titan layer. create builds a handler
 * thread and the ServiceStub, registers native logging and the C-to-Java callback, initializes
 * native logic, attaches a network listener, then stores the context and loads remote configs. A
 * non-null context serves as the "created" flag. destroy2 clears it, so create can later run its
 * setup again. create, destroy2 and getContext are synchronized on the instance, but getStub is
 * not.
 */
package com.valdanor.basiccomponent.titan.service;

import android.content.Context;
import android.os.Handler;

import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.loader.NativeEnvironmentChecker;
import com.valdanor.basiccomponent.titan.jni.C2Java;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger2;

public class TitanNative {
    /**
     * Nothing in this class assigns it after initialization, so isInvokeAppEventOnSession returns
     * true.
     */
    private static boolean invokeAppEventOnSession = true;
    private static final String logTag = "TitanNative";
    private ConnectionReceiver.NetworkChangeListener connectionListener;
    private Context context;
    private boolean receiverRegistered = false;
    /**
     * Replaced on each full run of create. destroy2 does not clear it, so getStub still returns
     * the last stub after a destroy.
     */
    private ServiceStub stub;

    public static TitanNative getInstance() {
        return InstanceHolder.instance;
    }

    private TitanNative() {
    }

    public ServiceStub getStub() {
        return this.stub;
    }

    public synchronized boolean create(Context ctx) {
        // A repeat call returns true and ignores the new ctx, keeping the first context it stored.
        if (this.context != null) {
            Logger2.info(logTag, "onCreate but conext not null, task as onCreate succ");
            return true;
        } else if (ctx == null) {
            Logger2.error(logTag, "onCreate but context is null");
            return false;
        } else if (!NativeEnvironmentChecker.check(ctx)) {
            return false;
        } else {
            Handler servicesHandler = ThreadRegistry.attachHandler(0);
            this.stub = new ServiceStub(ctx, servicesHandler);
            // Passes 0 in debug builds and 2 otherwise.
            TitanLogic.registerNativeXlog("libmarsxlog.so", !TitanUtil.isDebugBuild(ctx) ? 2 : 0);
            // The stub is created first because it is the callback target handed to C2Java. It
            // shares servicesHandler with TitanLogic.init.
            C2Java.setCallBack(this.stub);
            TitanLogic.init(ctx, servicesHandler);
            try {
                this.connectionListener = new ConnectionReceiver.NetworkChangeListener() {
                    @Override
                    public void onNetworkChanged(boolean isConnected) {
                        TitanLogic.onNetWorkChanged(isConnected);
                    }
                };
                ConnectionReceiver.getsIntance().registerNetworkListener(ctx, this.connectionListener);
                this.receiverRegistered = true;
            } catch (Throwable e) {
                Logger2.error(logTag, "registerReceiver exception:%s", e.toString());
            }
            // The context is set only after setup. If an earlier step throws outside the try,
            // context stays null and the next create repeats the whole setup.
            this.context = ctx;
            Logger2.info(logTag, "onCreate succ");
            TitanLogic.loadRemoteConfigs();
            return true;
        }
    }

    public static boolean isInvokeAppEventOnSession() {
        return invokeAppEventOnSession;
    }

    /**
     * The teardown runs only once per create: a second call finds context null and returns.
     * receiverRegistered is not reset here.
     */
    public synchronized void destroy2() {
        if (this.context == null) {
            Logger2.info(logTag, "onDestroy has already called, ignore");
            return;
        }
        TitanLogic.stop();
        TitanServiceLocalProxy.getInstance().destroy();
        if (this.receiverRegistered) {
            try {
                ConnectionReceiver.getsIntance().unregisterNetworkListener(this.connectionListener);
            } catch (Throwable e) {
                Logger2.error(logTag, "registerReceiver exception:%s", e.toString());
            }
        }
        this.context = null;
        Logger2.info(logTag, "titan native destroyed");
    }

    public synchronized Context getContext() {
        return this.context;
    }

    /**
     * Holder-class idiom: the JVM builds the instance on first access to the holder, and class
     * initialization keeps that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final TitanNative instance = new TitanNative();

        private InstanceHolder() {
        }
    }
}
