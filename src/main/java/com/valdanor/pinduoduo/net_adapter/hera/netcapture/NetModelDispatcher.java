/*
 * Hands captured network records (NetModelItem) to a routed INetModelService and to registered
 * listeners. It also provides helpers that turn okhttp Headers into a string or a map for those
 * records. Capture follows the service's debug mode through isCaptureEnabled. dispatch does its
 * work on the shared thread pool, so callers never wait on the service or the listeners.
 */
package com.valdanor.pinduoduo.net_adapter.hera.netcapture;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Headers;

public class NetModelDispatcher {

    public interface NetModelListener {
        void onDispatch(NetModelItem netModelItem);
    }

    /**
     * Copy-on-write list: dispatch iterates a snapshot, so listeners added or removed during a
     * dispatch do not affect the pass in progress.
     */
    private static CopyOnWriteArrayList<NetModelListener> listeners = new CopyOnWriteArrayList<>();

    private static INetModelService modelService;

    /**
     * The service is looked up lazily through the router and cached only once found. While the
     * route is absent, each call checks again and returns null.
     */
    public static INetModelService getModelService() {
        if (modelService == null
                && Router.hasRoute("INetModelServiceForRouter")) {
            modelService = Router.build("INetModelServiceForRouter").getGlobalService(INetModelService.class);

        }
        return modelService;
    }

    /**
     * Request and response bodies and headers are captured only while the debug tool is on.
     */
    public static boolean isCaptureEnabled() {
        return isDebugMode();
    }

    public static boolean isDebugMode() {
        INetModelService netModelService = getModelService();
        if (netModelService != null) {
            return netModelService.isDebugMode();
        }
        // With no service, debug mode, and therefore capture, is off.
        return false;
    }

    /**
     * 放到线程池中分发，不阻塞调用线程
     */
    public static void dispatch(NetModelItem netModelItem) {
        if (netModelItem != null) {
            ThreadPool.getInstance().computeTask(ThreadBiz.Network, "NetModelDispatcher#dispatch", new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger2.d("NetModelDispatcher","dispatch netModelItem:%s",netModelItem);
                        INetModelService netModelService = getModelService();
                        if (netModelService != null) {
                            netModelService.dispatch(netModelItem);
                        }

                        // The service receives the item before the listeners, which run in list
                        // order. A throwable from any of them is logged and skips the remaining
                        // listeners for that item.
                        for (NetModelListener listener : listeners) {
                            if (listener != null) {
                                listener.onDispatch(netModelItem);
                            }
                        }
                    } catch (Throwable th) {
                        Logger2.e("NetModelDispatcher","dispatch:%s",SafeCollections.getMessage(th));
                    }
                }
            });
        }
    }

    public static String formatHeaders(Headers headers) {
        // okhttp's Headers.toString gives one name: value line per header; a null Headers gives an
        // empty string.
        return headers == null ? "" : headers.toString();
    }

    public static HashMap<String, List<String>> convertHeaders(Headers headers) {
        HashMap<String, List<String>> result = new HashMap<>();
        if (headers != null) {
            try {
                Map<String, List<String>> map = headers.toMultimap();
                if (map != null) {
                    result.putAll(map);
                }
            } catch (Throwable e) {
                Logger2.e("NetModelDispatcher","convertHeaders:error:%s",SafeCollections.getMessage(e));
            }

        }
        // Always returns a new, modifiable map, which is empty when headers is null or conversion
        // fails.
        return result;
    }
}
