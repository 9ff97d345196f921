package com.melvetor.android.common.probe;

/**
 * @desc 加强探活
 */
public interface HealthProbe {

    /**
     * 探活结果是否健康
     * @return true代表健康
     */
    boolean isHealthy();

    /**
     * 设置某个探活器是否激活
     * @param active 是否激活
     */
    void setActive(boolean active);

    /**
     * 返回是否有比较相匹配
     * @param errorCode 错误的消息
     * @param errorDetail 错误的详细描述
     * @return true 两者匹配
     */
    boolean matches(String errorCode, String errorDetail);

    /**
     * 返回探针编码
     * @return 返回编码
     */
    int getCode();
}
