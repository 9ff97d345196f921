/*
 * Reports the start, success and failure of a dex2oat step as PMM events on one IDKeyReport, each
 * marked by a "type" string.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;

public class MecoDex2oatReport {

    private static final IDKeyReport report = new IDKeyReport(90330);

    public static void trackMecoDex2oatStart() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "dex2oat_start");
        report.reportPMM(map, null, null);
    }

    public static void trackMecoDex2oatSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "dex2oat_success");
        report.reportPMM(map, null, null);
    }

    /**
     * The error text stays out of the type map and goes in the second map under "errorMsg",
     * whereas start and success pass null there.
     */
    public static void trackMecoDex2oatFail(String errCode) {
        Map<String, String> map = new HashMap<>();
        Map<String, String> extra = new HashMap<>();
        map.put("type", "dex2oat_fail");
        extra.put("errorMsg", errCode);
        report.reportPMM(map, extra, null);
    }
}
