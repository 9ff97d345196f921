package com.valdanor.pinduoduo.message.entity;

/**
 * A change of a runtime permission the app watches.
 */
public class PermissionChangeEvent {

    public enum ChangeType {
        /** contacts */
        PERM_CHANGE_CT,
        /** storage */
        PERM_CHANGE_STG,
        /** location */
        PERM_CHANGE_LOC
    }
}
