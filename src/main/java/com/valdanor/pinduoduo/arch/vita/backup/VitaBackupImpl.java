/*
 * Holds the built-in backup components for this process and answers lookups, version queries,
 * update checks and install requests from them. The constructor builds both maps once from
 * BuiltInInfo, keeping or dropping names in builtInNames depending on whether ProcessUtils2 flags
 * the current process. loadComponents fills local maps first and only then assigns the two fields,
 * so readers see either null or a finished map. Every lookup goes through getBackupCompMap, which
 * reports and falls back to an empty map when the field is null, and install hands the actual work
 * to the component patch found through VitaContext.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaBackupImpl implements IVitaBackup {

    private static final String TAG = "Vita.VitaBackup";

    public static final String AUTO_MODE = "auto";
    public static final String MANUAL_SYNC_MODE = "manual_sync";
    public static final String MANUAL_ASYNC_MODE = "manual_async";
    /**
     * Version reported for names absent from the backup map; needsUpdate treats it as nothing to
     * install.
     */
    private static final String DEFAULT_VERSION = "0.0.0";
    /**
     * Static, so it is shared by every instance; loadComponents uses it to split components
     * between the flagged process and all others.
     */
    private static final List<String> builtInNames = new ArrayList<>();

    private Map<String, IVitaComponent> backupCompMap = null;
    private Map<String, List<String>> backupCompResourcesMap = null;

    public VitaBackupImpl() {
        // The whole load runs here, so the maps reflect the process flag and builtInNames as they
        // were at construction and are not rebuilt later.
        loadComponents();
    }

    @Override
    public IVitaComponent getComponent(String name) {
        return SafeCollections.get(getBackupCompMap(), name);
    }

    @Override
    public boolean needsUpdate(String name) {
        // An unknown name yields "0.0.0" here and so returns false below; a component whose own
        // version is "0.0.0" is treated the same way.
        String backup = getVersion(name);
        if (SafeCollections.equal(DEFAULT_VERSION, (Object) backup)) {
            return false;
        }
        // A missing local record means nothing is installed yet, so the backup copy is reported as
        // needed.
        LocalComponentInfo compInfoInUm = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(name);
        if (compInfoInUm == null) {
            return true;
        }
        String updateVersion = compInfoInUm.version;
        // The result is whatever isNewerThan gives for the backup version against the installed
        // one.
        return VersionUtils2.isNewerThan(backup, updateVersion);
    }

    @Override
    public boolean hasComponent(String compName) {
        return getComponent(compName) != null;
    }

    @Override
    public String getVersion(String componentName) {
        IVitaComponent backupComp = SafeCollections.get(getBackupCompMap(), componentName);
        return backupComp == null ? DEFAULT_VERSION : backupComp.version();
    }

    private void loadComponents() {
        List<IVitaComponent> backupComps = BuiltInInfo.createVitaComponents();
        // Null names are skipped below before they reach this map, which does not accept null
        // keys.
        ConcurrentHashMap<String, IVitaComponent> compsNew = new ConcurrentHashMap<>();
        boolean isTitanProcess = ProcessUtils2.isTitanProcess();
        Iterator compIterator = SafeCollections.iterator(backupComps);
        while (compIterator.hasNext()) {
            IVitaComponent component = (IVitaComponent) compIterator.next();
            if (component == null || component.uniqueName() == null) {
                continue;
            }
            // In that process only the components listed in builtInNames are kept; elsewhere they are excluded
            if (isTitanProcess) {
                if (builtInNames.contains(component.uniqueName())) {
                    SafeCollections.put(compsNew, component.uniqueName(), component);
                }
            } else {
                if (!builtInNames.contains(component.uniqueName())) {
                    SafeCollections.put(compsNew, component.uniqueName(), component);
                }
            }
            // Logged for every component with a name, including ones the filter above left out.
            Logger2.info(TAG,
                    "compId: %s version: %s dir: %s",
                    component.uniqueName(),
                    component.version(),
                    component.dirName());
        }
        Map<String, List<String>> compSourcesMapOld = BuiltInInfo.createVitaBackupFileMap();
        Map<String, List<String>> compSourcesMapNew = new HashMap<>();
        // With an empty source map the filtering is skipped and the new map stays empty.
        if (!compSourcesMapOld.isEmpty()) {
            if (isTitanProcess) {
                Iterator nameIterator = SafeCollections.iterator(builtInNames);
                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    if (compSourcesMapOld.containsKey(name)) {
                        SafeCollections.put(compSourcesMapNew, name, SafeCollections.get(compSourcesMapOld, name));
                    }
                }
            } else {
                // Starts from a full copy and then drops the listed names, the inverse of the
                // branch above.
                compSourcesMapNew.putAll(compSourcesMapOld);
                Iterator nameIterator = SafeCollections.iterator(builtInNames);
                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    if (compSourcesMapOld.containsKey(name)) {
                        compSourcesMapNew.remove(name);
                    }
                }
            }
        }
        // Assigned only after both maps are complete, so no reader sees a half-built map.
        this.backupCompMap = compsNew;
        this.backupCompResourcesMap = compSourcesMapNew;
        Logger2.info(TAG, "setBackupCompResourcesMap, compsNew: %s, compSourcesMapNew: %s", compsNew, compSourcesMapNew);
    }

    @Override
    public Map<String, IVitaComponent> getBackupCompMap() {
        // The field is read once into a local so the null check and the return use the same value.
        Map<String, IVitaComponent> compMap = backupCompMap;
        if (compMap != null) {
            return compMap;
        }
        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompMap");
        // A fresh empty map on each call, so anything written into it is lost.
        return new HashMap<>();
    }

    @Override
    public Map<String, List<String>> getBackupCompResourcesMap() {
        Map<String, List<String>> resourcesMap = backupCompResourcesMap;
        if (resourcesMap != null) {
            return resourcesMap;
        }
        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompResourcesMap");
        return new HashMap<>();
    }

    @Override
    public boolean install(IVitaComponent component, BackupCallback cb) {
        // Looks the name up through the backup registered in VitaContext rather than through this
        // instance, and refuses names that backup does not know.
        IVitaComponent vitaComponent = VitaContext.getVitaBackup().getComponent(component.uniqueName());
        if (vitaComponent == null) {
            Logger2.info(TAG, "vitaComponent is null");
            return false;
        }
        // Converts the component passed in, not the stored one found above; its result and the
        // callback go straight to decompressAssetComp.
        LocalComponentInfo compInfo = LocalComponentInfo.fromVitaComponent(component);
        boolean install = VitaContext.getComponentPatchManager().getComponentPatch(component.uniqueName()).decompressAssetComp(compInfo, cb);
        return install;
    }
}
