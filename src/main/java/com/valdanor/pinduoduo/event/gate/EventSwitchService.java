/*
 * Answers the questions EventSwitch forwards; an implementation needs an accessible no-arg
 * constructor, since EventSwitch creates it by reflection.
 */
package com.valdanor.pinduoduo.event.gate;

public interface EventSwitchService {

    boolean isEnabledFor(String domain);

    boolean isEnabled();

    boolean isAllowed(String processName);


    /**
     * 是否默认事件采集的域名
     * @return 默认采集
     */
    default boolean isDefaultEnabled() {
        return false;
    }

}
