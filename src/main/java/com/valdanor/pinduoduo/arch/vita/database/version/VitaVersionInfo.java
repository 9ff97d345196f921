package com.valdanor.pinduoduo.arch.vita.database.version;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

/**
 * Row of the VitaVersionInfo table: one install or uninstall of a component version. An id of 0
 * lets the database assign one.
 */
public class VitaVersionInfo {
    public long id;
    public String compId;
    public String version;
    public long time;
    public String operator;

    public VitaVersionInfo(long id, String compId, String version, long time, String operator) {
        this.id = id;
        this.compId = compId;
        this.version = version;
        this.time = time;
        this.operator = operator;
    }

    public VitaVersionInfo(LocalComponentInfo comp, String operator) {
        this(0, comp.getCompId(), comp.getCompVersion(), System.currentTimeMillis(), operator);
    }
}
