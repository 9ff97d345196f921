/*
 * Data carrier for one branch local-goods schedule order, as carried in PageResponseDTO pages. It
 * has no equals override, so OrderDispatchViewModel's duplicate check compares instances by
 * identity.
 */
package com.valdanor.deliver.schedule.model;

/**
 * 分公司本地货调度单信息
 */
public class ScheduleOrderDTO {

    /**
     * 是否允许改派
     */
    public boolean allow_appoint;

    /**
     * 是否滞留
     */
    public boolean is_retention;

    /**
     * 快递员手机号
     */
    public String postman_mobile;

    /**
     * 快递员姓名
     */
    public String postman_name;

    /**
     * 发件人地址
     */
    public String sender_address;

    /**
     * 发件人姓名
     */
    public String sender_name;

    /**
     * 组织id
     */
    public long org_id;

    /**
     * 是否允许举报
     */
    public boolean allow_report;

    /**
     * 调度单剩余可调度时间戳
     */
    public long countdown_timestamp;

    /**
     * 最晚揽件时间戳
     */
    public long over_time_timestamp;

    /**
     * 调度单类型
     */
    public int schedule_type;

    /**
     * Unlike the long timestamp fields, the appointment time is held as a String.
     */
    public String appoint_time;

    /**
     * 运单号
     */
    public String mail_order_sn;

}
