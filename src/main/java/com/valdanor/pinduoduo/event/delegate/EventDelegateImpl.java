package com.valdanor.pinduoduo.event.delegate;

import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.filter.Filter;

import java.util.Map;

/**
 * Implementations are created by EventDelegateFacade through Class.newInstance, so they need an
 * accessible no-argument constructor.
 */
public interface EventDelegateImpl {

    /**
     * 准备环境，默认不做任何事<br/>
     * Prepare environment, does nothing by default.
     */
    default void prepareEnvironment() {

    }

    /**
     * 获取通用参数<br/>
     * get the common params for the given domain and event.<br/>
     *
     * @param event  事件
     * @param domain 域名地址
     *
     * @return 通用参数
     */
    Map<String, String> getCommonParamsWithEvent(String domain, Event event);

    /**
     * 获取优先级，默认为0<br/>
     * get priority, 0 by default.<br/>
     *
     * @param domain 域名
     * @param event  事件
     * @return 优先级
     */
    default int getPriorityWithEvent(String domain, Event event) {
        return 0;
    }

    /**
     * 改写上报地址，默认原样返回<br/>
     * Rewrites the report url, returns it unchanged by default.<br/>
     *
     * @param url
     * @param event
     */
    default String getRewriteUrl(String url, Event event) {
        return url;
    }

    /**
     * 获取事件的上报地址<br/>
     * get the report url of the event.<br/>
     *
     * @param event 事件
     *
     * @return 上报地址
     */
    String getUrlWithEvent(Event event);

    /**
     * 获取签名参数<br/>
     * get signature parameters.<br/>
     *
     * @param domain 上报链接域名
     * @param url    上报链接
     * @param data   体数据
     * @return 签名参数
     */
    Map<String, String> getSignatureWithEvent(String domain, String url, String data);

    /**
     * 获取Events的应用级别配置<br/>
     * get general config of application.<br/>
     *
     * @return 应用配置
     */
    EventGeneralConfig getGeneralConfig();

    /**
     * 获取Events的域名级别配置<br/>
     * get domain config for the given url.<br/>
     *
     * @param url 上报地址域名
     *
     * @return 域名级别配置
     */
    EventDomainConfig getDomainConfig(String url);

    /**
     * 获取domain级别的过滤配置，默认为null<br/>
     * get filter config of the domain, null by default.<br/>
     *
     * @param domain plain domain string
     * @return FilterConf
     */
    default Filter.FilterConf getDomainFilterConf(String domain) {
        return null;
    }

    /**
     * 事件发布前的回调，默认不做任何事<br/>
     * called before an event is published, does nothing by default.<br/>
     */
    default void willPublishEvent(String domain, int priority, Event event) {

    }

    /**
     * 获取事件的重要程度（默认为0）<br/>
     *
     * @param event
     * @return
     */
    default int getImportanceOfEvent(Event event) {
        return 0;
    }
}
