/*
 * Routes every IquickCallBizDelegate hook through one process-wide object, which finds the real
 * delegate lazily and falls back to a neutral result when there is none. A delegate comes either
 * from setIquickCallBizDelegate or, on the first lookup, from building implCls by reflection; a
 * volatile flag and a lock make sure that attempt happens once. Each hook method calls
 * getIquickCallBizDelegate and forwards its arguments, so callers need no null check of their own.
 * When no delegate exists they instead get null, false, their own default or the original host.
 * The first delegate stored wins, so the setter only has effect if it runs before a reflective
 * attempt succeeds.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.arch.quickcall.NeedReturnException;
import com.valdanor.pinduoduo.arch.quickcall.QcMarmotCode;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QuickCallBizLogic implements IquickCallBizDelegate {
    private static final String TAG = "QuickCallBizLogic";
    /**
     * The class built by reflection; Class.newInstance needs it to have an accessible no-argument
     * constructor.
     */
    private static Class<? extends IquickCallBizDelegate> implCls;

    private static QuickCallBizLogic instance = null;

    /**
     * Creates the instance lazily with a double check, taking the class lock only while instance
     * is still null.
     */
    public static QuickCallBizLogic getInstance() {
        if (instance == null) {
            synchronized (QuickCallBizLogic.class) {
                if (instance == null) {
                    instance = new QuickCallBizLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Static, but guarded by the singleton's monitor; once stored it is never replaced, because
     * both writers only assign while it is still null.
     */
    private static IquickCallBizDelegate iquickCallBizDelegate;

    /**
     * Becomes true after the first reflective attempt, whether it worked or not; the volatile read
     * lets later calls skip the lock.
     */
    private static volatile boolean hasTryReflectDelegate = false;

    /**
     * Ignored if a delegate is already stored, whether it was set earlier or created by
     * reflection.
     */
    public void setIquickCallBizDelegate(IquickCallBizDelegate delegate) {
        synchronized (this) {
            if (iquickCallBizDelegate == null) {
                iquickCallBizDelegate = delegate;
                Logger2.info(TAG, "setIquickCallBizDelegate");
            }
        }
    }


    public IquickCallBizDelegate getIquickCallBizDelegate() {
        // Double-checked: the outer read keeps the common path lock-free, and the inner read stops
        // a thread that waited on the lock from repeating the attempt.
        if (!hasTryReflectDelegate) {
            // Taken before locking, so the logged cost also includes any time spent waiting for
            // the lock.
            long tag = SystemClock.elapsedRealtime();
            synchronized (this) {
                if (!hasTryReflectDelegate) {
                    try {
                        // A delegate already given through the setter makes reflection
                        // unnecessary.
                        if (iquickCallBizDelegate == null) {
                            IquickCallBizDelegate delegate = implCls.newInstance();
                            if (delegate != null) {
                                iquickCallBizDelegate = delegate;
                                Logger2.info(TAG, "use reflect to create IquickCallBizDelegate,cost:%d", SystemClock.elapsedRealtime() - tag);
                            }
                        }
                    } catch (Throwable throwable) {
                        // Any Throwable from construction, errors included, is reported with the
                        // scene name and message and then swallowed, which leaves the delegate
                        // null.
                        HashMap<String, String> tags = new HashMap<>();
                        tags.put("scene", "getIquickCallBizDelegate");
                        tags.put("errorMsg", throwable.getMessage());
                        ErrorReportParams build = new ErrorReportParams.Builder().module(QcMarmotCode.QcMarmotCode30308.MODULE).errorCode(QcMarmotCode.QcMarmotCode30308.QC_MARMOT_FOR_QUICKCALL_BIZLOGIC_THROWABLE)
                                .payload(tags).build();
                        EventTracker.getInstance().report(build);
                        Logger2.info(TAG, "getIquickCallBizDelegate e:%s", throwable.getMessage());
                    } finally {
                        // Set once the attempt has finished, even when it failed, so that a throwing
                        // newInstance is not retried on every later call.
                        hasTryReflectDelegate = true;
                    }

                }
            }
        }
        // This warning is logged on every call while no delegate exists, not just once.
        if (iquickCallBizDelegate == null) {
            Logger2.warn(TAG, "warnning,iquickCallBizDelegate = null");
        }
        return iquickCallBizDelegate;
    }

    @Override
    public Response processResponse(okhttp3.Response response, Type responseType, QuickCall call) throws NeedReturnException, IOException {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.processResponse(response, responseType, call);
        }
        // Without a delegate the caller gets no Response and no exception.
        return null;
    }

    @Override
    public List<String> lookupIpForHost(String host) throws UnknownHostException {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.lookupIpForHost(host);
        }
        // IpTestDns.lookup treats this null like an empty list and falls back to system DNS.
        return null;
    }

    @Override
    public Call getWebfastCall(Request request, Options options) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.getWebfastCall(request, options);
        }
        return null;
    }

    @Override
    public Call getApiCall(Request request, Options options) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.getApiCall(request, options);
        }
        return null;
    }

    @Override
    public OkHttpClient getWebfastClient() {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.getWebfastClient();
        }
        return null;
    }

    @Override
    public void checkTagIllegalOrNot(Object tag) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            // Any exception thrown by the delegate's check reaches the caller.
            delegate.checkTagIllegalOrNot(tag);
        }
    }

    @Override
    public void qcRequestEnd(String title, RequestDetail requestDetail) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            delegate.qcRequestEnd(title, requestDetail);
        }
    }

    @Override
    public boolean getLiteAb(String key, boolean defaultValue) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.getLiteAb(key, defaultValue);
        }
        // Without a delegate, the caller's own default decides the switch.
        return defaultValue;
    }

    @Override
    public void wrapAntiToken(Request.Builder requestBuilder, Request request,boolean deepCopy) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            delegate.wrapAntiToken(requestBuilder, request,deepCopy);
        }
    }

    @Override
    public void wrapSignature(Request.Builder requestBuilder, Request request) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            delegate.wrapSignature(requestBuilder, request);
        }
    }


    @Override
    public void tryAsynInitPnetOnlyOnce() {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            delegate.tryAsynInitPnetOnlyOnce();
        }

    }

    @Override
    public boolean debugToolisReady() {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.debugToolisReady();
        }
        return false;
    }

    @Override
    public boolean enableUsePnetFeatureInDebugTool() {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.enableUsePnetFeatureInDebugTool();
        }
        return false;
    }

    @Override
    public String getShardValueFromshardKey(String shardKey) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        if (delegate != null) {
            return delegate.getShardValueFromshardKey(shardKey);
        }
        return "";
    }

    @Override
    public String switchIpv6Host(String host) {
        IquickCallBizDelegate delegate = getIquickCallBizDelegate();
        // Without a delegate the host comes back unchanged, matching the interface default.
        return delegate == null ? host : delegate.switchIpv6Host(host);
    }
}
