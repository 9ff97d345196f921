/*
 * Describes one key-value store to open: an optional business id, the module name that names the
 * store, an optional encryption key and whether it is shared across processes. Objects are mutable
 * only through their constructors, which leave omitted fields null. Equality, hashing and toString
 * use the business id, module name and process flag, but never the encryption key.
 */
package com.valdanor.pinduoduo.mmkv;

import com.valdanor.pinduoduo.basekit.util.ObjectUtils;

public class MmkvModuleInfo {
    /**
     * 业务ID，用于区分业务使用
     */
    private String businessId;

    /**
     * 对应块数据
     */
    private String moduleName;

    private String cryptKey = null;

    /**
     * 是否是多进程
     */
    private boolean multiProcess;

    public MmkvModuleInfo(String businessId, String moduleName, String cryptKey, boolean multiProcess) {
        this.businessId = businessId;
        this.cryptKey = cryptKey;
        this.moduleName = moduleName;
        this.multiProcess = multiProcess;
    }

    public MmkvModuleInfo(String businessId, String moduleName, boolean multiProcess) {
        this.businessId = businessId;
        this.moduleName = moduleName;
        this.multiProcess = multiProcess;
    }

    /**
     * Leaves businessId and cryptKey null.
     */
    public MmkvModuleInfo(String moduleName, boolean multiProcess) {
        this.moduleName = moduleName;
        this.multiProcess = multiProcess;
    }

    public String getCryptKey() {
        return cryptKey;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isMultiProcess() {
        return multiProcess;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MmkvModuleInfo moduleInfo = ((MmkvModuleInfo) obj);
        // cryptKey is not compared, so two infos that differ only in their key are equal.
        return multiProcess == moduleInfo.multiProcess
                && ObjectUtils.equals(businessId, moduleInfo.businessId)
                && ObjectUtils.equals(moduleName, moduleInfo.moduleName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal objects in the same
        // hash bucket.
        return ObjectUtils.hash(businessId, moduleName, multiProcess);
    }

    @Override
    public String toString() {
        return "MMKVModuleInfo{" +
                "businessId='" + businessId + '\'' +
                ", moduleName='" + moduleName + '\'' +
                ", isSupportMutile=" + multiProcess +
                '}';
    }
}
