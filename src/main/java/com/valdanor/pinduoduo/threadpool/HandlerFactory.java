package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;

/**
 * Builds handlers tagged by business. Overloads returning a plain Handler also take a subBizName
 * tag; overloads without a Looper leave the choice of looper to the implementation.
 */
public interface HandlerFactory {
    PddHandler createShareHandler(final ThreadBiz biz);

    PddHandler createHandler(final ThreadBiz biz, final Handler.Callback callback,
                             final boolean handlerDispatch, final PddHandler.HandlerOverride override);

    PddHandler createHandler(final ThreadBiz biz, final Looper looper, final Handler.Callback callback,
                             final boolean handlerDispatch, final PddHandler.HandlerOverride override);

    /**
     * This overload takes no Looper, so the implementation picks which looper the handler uses.
     */
    Handler createHandler(final ThreadBiz biz, final String subBizName,
                          final Handler.Callback callback,
                          final boolean handlerDispatch, final PddHandler.HandlerOverride override);

    /**
     * @param biz the ThreadBiz
     * @param looper the looper
     * @param subBizName used to tag the handler
     * @param callback the handler callback
     * @param handlerDispatch whether the handler dispatches messages itself
     * @param override used to override the default handler methods.
     */
    Handler createHandler(final ThreadBiz biz, final Looper looper, final String subBizName,
                                 final Handler.Callback callback,
                                 final boolean handlerDispatch, final PddHandler.HandlerOverride override);

    PddHandler createMainHandler(final ThreadBiz biz);
}
