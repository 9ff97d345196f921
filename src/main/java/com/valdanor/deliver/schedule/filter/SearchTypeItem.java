package com.valdanor.deliver.schedule.filter;

/**
 * The fields a schedule order search can match. paramKey is the request key under which
 * ScheduleSearchActivity sends the typed text.
 */
public enum SearchTypeItem {
    PHONE("手机号", 1, "mobile_suffix"),
    NAME("姓名", 2, "sender_name"),
    ORDERSN("寄件单号", 3, "mail_order_sn");

    public final String label;
    public final int type;
    public final String paramKey;
    /**
     * The text of the row in the search-type list.
     */
    public final String name;

    SearchTypeItem(String label, int type, String paramKey) {
        this.label = label;
        this.type = type;
        this.paramKey = paramKey;
        this.name = label;
    }
}
