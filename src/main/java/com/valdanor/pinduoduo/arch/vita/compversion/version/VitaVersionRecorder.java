/*
 * Keeps a history table of component versions. It adds an "install" row when a local component is
 * added or updated and an "uninstall" row when one is removed. Construction creates the
 * installed-component migrator, schedules its delayed run and subscribes to the local component
 * repository. Each recorded insert and each per-component query first calls migrate, so any
 * pending snapshot of installed components is attempted before rows are written or read.
 */
package com.valdanor.pinduoduo.arch.vita.compversion.version;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.List;

public class VitaVersionRecorder {
    private static final String logTag = "Vita.VitaVersionRecorder";
    private final VitaDatabaseProvider database;
    private final InstalledCompRecorder installedRecorder;

    public VitaVersionRecorder(VitaDatabaseProvider database, LocalComponentRepo repo) {
        this.database = database;
        installedRecorder = new InstalledCompRecorder(database);
        installedRecorder.scheduleMigration();
        repo.addListener(new VersionRecordUpdater());
    }

    public List<VitaVersionInfo> getByCompId(String compId) {
        // Called synchronously on the caller's thread, so a first query can block while the
        // migration waits for its lock or inserts rows.
        installedRecorder.migrate();
        return database.safelyVersionDao().getByCompId(compId);
    }

    /**
     * Unlike getByCompId, this reads without triggering the migration. Until the migration has run
     * it can return only event rows.
     */
    public List<VitaVersionInfo> getAll() {
        return database.safelyVersionDao().loadAll();
    }

    private class VersionRecordUpdater implements LocalComponentRepo.ComponentListener {
        private static final String logTag = "Vita.VitaVersionRecordUpdater";

        @Override
        public void onComponentUpdated(LocalComponentInfo delComp, LocalComponentInfo addComp, boolean mergeSuccess) {
            // Only the new component is recorded. The replaced delComp gets no "uninstall" row.
            if (mergeSuccess) {
                recordVersion(addComp, "install");
            }
        }

        @Override
        public void onComponentAdded(LocalComponentInfo addComp, boolean mergeSuccess) {
            if (mergeSuccess) {
                recordVersion(addComp, "install");
            }
        }

        @Override
        public void onComponentRemoved(LocalComponentInfo delComp, boolean deleteSuccess) {
            if (deleteSuccess) {
                recordVersion(delComp, "uninstall");
            }
        }

        private void recordVersion(final LocalComponentInfo comp, final String operator) {
            Logger.info(logTag,
                    "updateVersionRecord, compId : %s, version : %s, operator : %s",
                    comp.getCompId(),
                    comp.getCompVersion(),
                    operator
            );
            // Posted to the shared BS handler, so the migration and the insert run off the
            // listener callback's thread. The log line above is written at once, even before the
            // row exists.
            HandlerBuilder.shareHandler(ThreadBiz.BS)
                    .post("VitaVersionRecordImpl#updateVersionRecord",
                            () -> {
                                installedRecorder.migrate();
                                final VitaVersionInfo version = new VitaVersionInfo(comp, operator);
                                database.safelyVersionDao().insert(version);
                            });
        }
    }
}
