/*
 * Reports component verification results as PMM events through one IDKeyReport. Each public method
 * passes its own code from 1 to 10 to reportPMM.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;

public class ComponentVerifyReport {

    private static final IDKeyReport report = new IDKeyReport(90217);

    public static void configIOFailed() {
        reportPMM(1);
    }

    public static void apiLevelFailed() {
        reportPMM(2);
    }

    public static void apkSizeFailed() {
        reportPMM(3);
    }

    public static void soMd5Failed() {
        reportPMM(4);
    }

    public static void apkMd5Failed() {
        reportPMM(5);
    }

    public static void versionBelowSupport() {
        reportPMM(6);
    }

    public static void verifyFullMd5Failed() {
        reportPMM(7);
    }

    public static void verifySignatureFailed() {
        reportPMM(8);
    }

    public static void mecoSDKVersionIncompatible() {
        reportPMM(9);
    }

    public static void fallbackSoftLink() {
        reportPMM(10);
    }

    /**
     * Sends the code as a decimal string under "type"; for example soMd5Failed produces {"type":
     * "4"}. The other two reportPMM arguments are always null.
     */
    private static void reportPMM(int type) {
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(type));
        report.reportPMM(params, null, null);
    }
}
