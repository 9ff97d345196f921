/*
 * Receives telemetry about component updates and about migrations of components into the new
 * directory layout. UpgradeMode holds the mode strings passed to reportUpdate.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

public interface UpgradeReporter {

    /**
     * Counts in the order used by UpgradingCompPool: all local components, those still in the old
     * layout, and those selected for migration.
     */
    void reportMigrateSummary(long localListTotal, long comsNum, long fixNum);

    void reportUpdate(String compName, String upgradeMode, String oldVersion, String newVersion);

    void reportMigrateResult(final String compName, final String result, final String version, final String stage, final String message);

    interface UpgradeMode {
        String NULL_TO_NEW = "nullToNew";
        String OLD_TO_NEW = "oldToNew";
        String NEW_TO_OLD = "newToOld";

        String NEW_TO_NEW = "newToNew";
    }
}
