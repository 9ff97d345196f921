package com.valdanor.pinduoduo.arch.config.debugger;

import java.util.Map;

/**
 * The interface Config debugger.
 */
public interface IConfigDebugger {
    /**
     * 设置扫码得到的数据地址
     *
     * @param scanUrl  the scan url
     * @param listener the listener
     */
    void setScanUrl(String scanUrl, IDebuggerPrepareListener listener);


    /**
     * 查看是否需要拦截RemoteConfig数据
     *
     * @return <code>true</code> if the request should be intercepted, otherwise <code>false</code>.
     */
    boolean shouldIntercept();


    /**
     * Intercept string.
     *
     * @param key the key
     * @return the string
     */
    String intercept(String key);


    /**
     * Gets all debugger data.
     *
     * @return the all
     */
    Map<String,String> getAll();

    /**
     * Enable or disable remote config debugger
     *
     * @param enable <code>true</code> if intercept should be enabled, otherwise <code>false</code>.
     */
    void enable(boolean enable);


    /**
     * Clear the intercept data.
     *
     * @param key the key
     */
    void clear(String key);
}
