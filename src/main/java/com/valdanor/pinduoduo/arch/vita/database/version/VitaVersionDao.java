package com.valdanor.pinduoduo.arch.vita.database.version;

import java.util.List;

/**
 * Access to the VitaVersionInfo table, the history of installed component versions.
 */
public interface VitaVersionDao {
    List<VitaVersionInfo> loadAll();

    void insertAll(List<VitaVersionInfo> versions);

    void insert(VitaVersionInfo version);

    List<VitaVersionInfo> getByCompId(String compId);
}
