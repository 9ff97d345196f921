/*
 * Switches the config code asks the host for. Every default returns false, so startup key
 * reporting and MMKV read and write reporting stay off unless an implementation overrides them.
 */
package com.valdanor.pinduoduo.arch.config;

public interface IControlCenter {

    /**
     * 应用启动时是否向服务端上报启动时使用的ab/config
     *
     * @return true:上报；false:不上报
     */
    default boolean enableReportStartupKeys(){
        return false;
    }

    /**
     * 是否开启mmkv读操作上报
     * @return true:开启
     */
    default boolean openReportMMKVRead() {
        return false;
    }

    /**
     * 是否开启mmkv写操作上报
     * @return true:开启
     */
    default boolean openReportMMKVWrite() {
        return false;
    }

}
