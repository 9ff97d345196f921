/*
 * Contract for reporting an event made of a module, error code, message, URL, server IP and an
 * extra string map. The real reporting is done by an InnerTracker installed via setImpl. Events
 * are sent either straight through track or by a builder from newBuilder, which collects fields
 * and sends them once with fire.
 */
package com.valdanor.pinduoduo.arch.foundation;

import java.util.Map;

/**
 * 这个tracker里面不含有效的逻辑实现，但保留了大多数常用的字段。你需要通过{@link #setImpl(InnerTracker)}回调中实现真正的逻辑。
 **/
public interface ITracker {
    /**
     * 这方法来设置检测事件的具体实现。
     *
     */
    ITracker setImpl(InnerTracker tracker);

    void track(int module, int errorCode, String errorMsg, String url, String serverIp, Map<String, String> extra);

    /**
     * 获取builder用来追踪事件。
     */
    IBuilder newBuilder();

    interface InnerTracker {
        /**
         * 实现追踪的具体逻辑
         */
        void doTrack(int module, int errorCode, String errorMsg, String url, String serverIp, Map<String, String> extra);
    }

    interface IBuilder {
        IBuilder module(int module);

        IBuilder errorCode(int errorCode);

        IBuilder errorMsg(String errorMsg);

        IBuilder url(String url);

        IBuilder serverIp(String serverIp);

        IBuilder put(String key, String value);

        IBuilder putAll(Map<String, String> extra);

        void fire();
    }
}
