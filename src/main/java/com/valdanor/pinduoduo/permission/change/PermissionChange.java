/*
 * Three permission change kinds, each carrying a numeric code in a public, non-final field.
 */
package com.valdanor.pinduoduo.permission.change;

public class PermissionChange {

    public enum ChangeType {
        PERM_CHANGE_STG(201),
        PERM_CHANGE_CT(202),
        PERM_CHANGE_LOC(203);

        public int code;

        ChangeType(int code) {
            this.code = code;
        }

    }
}
