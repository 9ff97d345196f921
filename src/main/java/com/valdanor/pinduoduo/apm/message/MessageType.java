/*
 * Kinds of traced message; MessageTrace stores a constant's lowercase label, not the enum itself,
 * as its serialized msg_type.
 */
package com.valdanor.pinduoduo.apm.message;

/**
 * Message的Type
 */
public enum  MessageType {

    COLLECT("collect"),
    HUGE("huge"),
    SYSTEM("system"),
    IDLE("idle"),
    FAKE_IDLE("fake_idle"),
    PENDING("pending");

    private final String label;

    MessageType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
