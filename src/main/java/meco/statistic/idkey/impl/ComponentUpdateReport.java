/*
 * Sends component update events as fixed codes from 1 to 7 on one IDKeyReport. Each method calls
 * report with its own code, for example readFailed sends 3.
 */
package meco.statistic.idkey.impl;

import meco.statistic.idkey.IDKeyReport;

public class ComponentUpdateReport {

    private static final IDKeyReport report = new IDKeyReport(90638);

    public static void recvUpdateNotify() {
        report.report(1);
    }

    public static void lockFailed() {
        report.report(2);
    }

    public static void readFailed() {
        report.report(3);
    }

    public static void verifyFailed() {
        report.report(4);
    }

    public static void recvVersionBelowCurrent() {
        report.report(5);
    }

    public static void renameFailed() {
        report.report(6);
    }

    public static void dex2oatNotComplete() {
        report.report(7);
    }
}
