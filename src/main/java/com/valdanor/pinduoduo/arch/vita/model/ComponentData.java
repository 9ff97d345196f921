/*
 * Serializable backup status of one component: its name, whether it is backed up, whether the
 * backup is valid, and the storage kind. The storage kind is an int code taken from the nested
 * BackupType enum. The setters do no checking, and toString prints all four fields.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;

public class ComponentData implements Serializable {
    private String compName = "";
    //组件是否备份
    private boolean isBackup = false;
    //备份组件是否有效
    private boolean isCompValid = false;
    //备份存储类型
    private int backupType = BackupType.TYPE_INVALID.getValue();

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean backup) {
        isBackup = backup;
    }

    public boolean isCompValid() {
        return isCompValid;
    }

    public void setCompValid(boolean compValid) {
        isCompValid = compValid;
    }

    public int getBackupType() {
        return backupType;
    }

    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    @Override
    public String toString() {
        return "ComponentData{" +
                "compName='" + compName + '\'' +
                ", isBackup=" + isBackup +
                ", isCompValid=" + isCompValid +
                ", backupType=" + backupType +
                '}';
    }

    /**
     * 备份类型
     */
    public enum BackupType {
        /**
         * The codes 0, 1 and 2 are what backupType holds. Renumbering them would change the
         * meaning of values already stored.
         */
        TYPE_INVALID(0),
        TYPE_FLAT(1),
        TYPE_COMPRESS(2);

        private final int value;

        public int getValue() {
            return value;
        }

        BackupType(int value) {
            this.value = value;
        }
    }
}
