/*
 * Reports downgrade reasons as codes 1 to 8 on one IDKeyReport. Codes 1 and 2 go through report,
 * while codes 3 to 8 go through reportDaily.
 */
package meco.statistic.idkey.impl;

import meco.statistic.idkey.IDKeyReport;

public class DowngradeReport {

    private static final IDKeyReport report = new IDKeyReport(90637);

    public static void compNotExist() {
        report.report(1);
    }

    public static void compInvalid() {
        report.report(2);
    }

    /**
     * From this code on, events use reportDaily instead of report; how the two differ is decided
     * inside IDKeyReport.
     */
    public static void phoneBrandBlackList() {
        report.reportDaily(3);
    }

    public static void phoneModelBlackList() {
        report.reportDaily(4);
    }

    public static void androidSdkNotSupport() {
        report.reportDaily(5);
    }

    public static void mecoEnableConfigNotExist() {
        report.reportDaily(6);
    }

    public static void mecoCoreVersionNotSupport() {
        report.reportDaily(7);
    }

    public static void mecoCoreVersionBlackListNotSupport() {
        report.reportDaily(8);
    }
}
