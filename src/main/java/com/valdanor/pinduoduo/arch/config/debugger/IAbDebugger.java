package com.valdanor.pinduoduo.arch.config.debugger;

import com.valdanor.pinduoduo.arch.config.internal.ab.ABPairs;

import java.util.Map;

/**
 * The interface Ab debugger.
 */
public interface IAbDebugger {
    /**
     * 设置扫码获取的ab数据
     *
     * @param abSerData the ab ser data
     * @param listener  the listener
     */
    void setScanData(String abSerData, IDebuggerPrepareListener listener);

    /**
     * 获取序列化的ab数据
     *
     * @return the serialized ab data
     */
    String getSerializeAb();

    /**
     * 判断该key是否需要拦截
     *
     * @param key the key
     * @return the boolean
     */
    boolean shouldIntercept(String key);

    /**
     * 获取所有拦截下来的AB
     *
     * @return the map
     */
    Map<String, ABPairs.ABItem> getAll();

    /**
     * Enable.
     *
     * @param b the b
     */
    void enable(boolean b);

    /**
     * Clear.
     *
     * @param key the key
     */
    void clear(String key);

}
