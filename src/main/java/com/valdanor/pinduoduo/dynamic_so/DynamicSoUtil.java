/*
 * Static facade that routes library fetch and load requests to the one DynamicSoImpl held in impl,
 * which starts as DefaultDynamicSoImpl. The fetchSo overloads fill in defaults and funnel into the
 * four-argument form. Both fetchSo and loadSo send a placeholder-usage report whenever impl is
 * still the default.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.valdanor.core.log.Logger2;

import java.util.List;

/**
 * 和平台通过接口进行解耦
 */
public class DynamicSoUtil {

    public interface DynamicSoReadyCallback {
        void onReady(String soName);
    }

    public interface DynamicSoImpl {
        void fetchSo(List<String> soNameList, DynamicSoReadyCallback callback,
                     String businessCode, boolean downloadOnly);

        void loadSo(String soName) throws Throwable;
    }

    private static DynamicSoImpl impl = createDefaultImpl();

    private static DynamicSoImpl createDefaultImpl() {
        return new DefaultDynamicSoImpl();
    }

    /**
     * 获取so，就绪后回调
     *
     * @param list           so名列表
     * @param readyCallback  就绪回调
     */
    public static void fetchSo(List<String> list, DynamicSoReadyCallback readyCallback) {
        // Defaults fetch to true.
        fetchSo(list, readyCallback, true);
    }

    public static void fetchSo(List<String> list, DynamicSoReadyCallback readyCallback,boolean fetch) {
        // Defaults businessCode to null.
        fetchSo(list, readyCallback, null, fetch);
    }

    /**
     * 同 {@link #fetchSo(List, DynamicSoReadyCallback)}, 可额外传入businessCode
     *
     * @param list           so名列表
     * @param readyCallback  就绪回调
     * @param businessCode   调用端业务标识
     * @param fetch          同fetchSo(List,DynamicSoReadyCallback,boolean)
     */
    public static void fetchSo(List<String> list, DynamicSoReadyCallback readyCallback, String businessCode, boolean fetch) {
        // With no impl the call is dropped after logging and the callback is never invoked; loadSo
        // throws instead.
        if (impl == null) {
            Logger2.error("Pdd.DynamicSOUtil", "checkAndFetchSo imple null");
            return;
        }
        if (impl instanceof DefaultDynamicSoImpl) {
            DynamicSoReporter.reportDummySo();
        }
        // fetch is passed as the interface's downloadOnly argument.
        impl.fetchSo(list, readyCallback, businessCode, fetch);
    }

    public static void loadSo(String soName) throws Throwable {
        if (impl == null) {
            throw new Exception("loadSo impl is null");
        }
        if (impl instanceof DefaultDynamicSoImpl) {
            DynamicSoReporter.reportDummySo();
        }

        impl.loadSo(soName);
    }

}
