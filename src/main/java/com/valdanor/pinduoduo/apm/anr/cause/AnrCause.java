/*
 * Holds the outcome of ANR cause analysis: a CauseType, a cause text and a growing detail buffer,
 * which the parsers run by AnrCauseParser fill in through an instance handed to them. toString
 * renders these as a plain-text report, adding the sub-type, freeze and detail sections only when
 * they have content.
 */
package com.valdanor.pinduoduo.apm.anr.cause;

import android.text.TextUtils;

public class AnrCause {

    /**
     * Each constant's label is the same as its own name, so toString gives the same text as
     * name().
     */
    public enum CauseType {
        ANR_CAUSE_UNKNOWN("ANR_CAUSE_UNKNOWN"),
        HUGE_TASK("HUGE_TASK"),
        HUGE_MESSAGE("HUGE_MESSAGE"),
        REPEAT_MESSAGE("REPEAT_MESSAGE"),
        FREEZE_TASK("FREEZE_TASK");

        private final String label;

        CauseType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Starts as ANR_CAUSE_UNKNOWN, so an instance that no parser classified still reports a type.
     */
    private CauseType type = CauseType.ANR_CAUSE_UNKNOWN;
    private String subType;
    private String cause;
    private String mayFreezeInfo;
    private boolean mayFreeze = false;
    private StringBuilder detailBuilder = new StringBuilder();

    public CauseType getType() {
        return type;
    }

    public String getCause() {
        return cause;
    }

    public String getDetail() {
        return detailBuilder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ANR CAUSE:\n");
        builder.append("TYPE:");
        builder.append(type.toString());
        builder.append("\n");

        if (!TextUtils.isEmpty(subType)) {
            builder.append("SUB TYPE:");
            builder.append(subType);
            builder.append("\n");
        }

        if (mayFreeze) {
            builder.append("MAY FREEZE:");
            builder.append(mayFreezeInfo);
            builder.append("\n");
        }

        builder.append("CAUSE:\n");
        builder.append(cause);
        builder.append("\n");

        // The detail section is left out when the buffer is empty, so the report then ends right
        // after the cause line.
        String detail = getDetail();
        if (!TextUtils.isEmpty(detail)) {
            builder.append("DETAIL INFO:\n");
            builder.append(detail);
        }

        return builder.toString();
    }
}
