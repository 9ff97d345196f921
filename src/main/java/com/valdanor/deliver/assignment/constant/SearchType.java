package com.valdanor.deliver.assignment.constant;

/**
 * The fields a task search can match, for the courier task search and the mall task search.
 * code and value are the same number; label, displayName, desc and name the same text, read under
 * each name by the screens and adapters.
 */
public enum SearchType {
    PHONE(1, "手机号"),
    EXPRESS(2, "快递单号"),
    NAME(3, "姓名"),
    MAILING(4, "寄件单号"),
    PICK(5, "取件码");

    public final int code;
    public final int value;
    public final String label;
    public final String displayName;
    public final String desc;
    public final String name;

    SearchType(int code, String label) {
        this.code = code;
        this.value = code;
        this.label = label;
        this.displayName = label;
        this.desc = label;
        this.name = label;
    }
}
