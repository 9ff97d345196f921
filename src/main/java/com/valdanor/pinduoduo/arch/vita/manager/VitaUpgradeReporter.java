/*
 * Turns update and migration events into reports sent through the Vita reporter under one report
 * id. Each event carries string tags with a type that tells the event kinds apart. Update and
 * migrate-result events add string details, while the migration summary sends long values.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;

import java.util.Map;

public class VitaUpgradeReporter implements UpgradeReporter {

    /**
     * All three event kinds share this id, so only the type tag tells them apart.
     */
    private static final long REPORT_ID = 91409;
    private static final String KEY_TYPE = "type";

    @Override
    public void reportMigrateSummary(long localListTotal, long comsNum, long fixNum) {
        Map<String, String> tagMap = ConcurrentMapBuilder.of(KEY_TYPE, "migrateSum").build();

        // Counts go as long values rather than tags: totalCount is all local components, oldCount
        // those in the old layout, and migrateCount those selected.
        Map<String, Long> valueMap = ConcurrentMapBuilder
                .of("totalCount", localListTotal)
                .put("oldCount", comsNum)
                .put("migrateCount", fixNum)
                .build();
        VitaContext.getVitaReporter().onReport(REPORT_ID, tagMap, null, null, valueMap);
    }

    @Override
    public void reportMigrateResult(final String compName, final String result, final String version, final String stage, final String message) {
        // The stage is sent as failType. A successful migration passes empty strings for both
        // stage and message.
        Map<String, String> tagMap = ConcurrentMapBuilder
                .of(KEY_TYPE, "migrateResult")
                .put("compName", compName)
                .put("result", result)
                .put("failType", stage)
                .build();
        Map<String, String> detailMap = ConcurrentMapBuilder
                .of("version", version)
                .put("errMsg", message)
                .build();

        // Result fields go in tags and version and message in details; the value map is not used
        // here.
        VitaContext.getVitaReporter().onReport(REPORT_ID, tagMap, detailMap, null, null);
    }

    @Override
    public void reportUpdate(String compName, String upgradeMode, String oldVersion, String newVersion) {
        Map<String, String> tagMap = ConcurrentMapBuilder
                .of(KEY_TYPE, "update")
                .put("compName", compName)
                .put("mode", upgradeMode)
                .build();
        Map<String, String> detailMap = ConcurrentMapBuilder
                .of("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .build();

        // The mode is a tag while both versions go in details; a fresh install sends "0" as
        // oldVersion.
        VitaContext.getVitaReporter().onReport(REPORT_ID, tagMap, detailMap, null, null);
    }

}
