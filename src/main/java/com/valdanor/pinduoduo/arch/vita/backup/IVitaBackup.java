/*
 * Contract for the backup store: lookup and presence of a component by name, its version, whether
 * it needs installing, installing it with a progress callback, and access to the component and
 * resource maps.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.List;
import java.util.Map;

public interface IVitaBackup {

    IVitaComponent getComponent(String componentName);

    boolean install(IVitaComponent component, BackupCallback cb);

    boolean needsUpdate(String componentName);

    String getVersion(String componentName);

    boolean hasComponent(String compName);

    Map<String, IVitaComponent> getBackupCompMap();

    Map<String, List<String>> getBackupCompResourcesMap();
}
