/*
 * Sends key-value events about core updates. Each method fills a string map whose "type" entry
 * names the event and calls reportKv on one IDKeyReport. Booleans are written under "is_fake" as
 * "true" or "false".
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;

public class MecoCompUpdateReport {

    private static final IDKeyReport report = new IDKeyReport(11040);

    public static void trackMecoRCVDUpdate(boolean isFake) {
        Map<String, String> map = new HashMap<>();
        map.put("is_fake", String.valueOf(isFake));
        map.put("type", "meco_rcvd_update");

        report.reportKv(map, null);
    }

    public static void trackMecoUpdateSuccess(boolean isFake) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "meco_core_update_success");
        map.put("is_fake", String.valueOf(isFake));
        report.reportKv(map, null);
    }

    /**
     * errCode goes under "msg" as given. HashMap accepts null values, so a null errCode is stored
     * as null rather than rejected.
     */
    public static void trackMecoUpdateFailed(boolean isFake, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "meco_core_update_failed");
        map.put("is_fake", String.valueOf(isFake));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }

    /**
     * Here the caller chooses the "type" string, and the duration goes in the second, numeric map
     * under "time_cost". For example, (1500, "x") sends {"type": "x"} with {"time_cost": 1500}.
     */
    public static void tackMecoUpdateTimeCost(long costTime, String strCost) {
        Map<String, String> map = new HashMap<>();
        Map<String, Long> mapCost = new HashMap<>();
        map.put("type", strCost);
        mapCost.put("time_cost", costTime);
        report.reportKv(map, mapCost);
    }

    public static void tackMecoUpdateMoveComp(boolean isFake, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "meco_core_update_move");
        map.put("is_fake", String.valueOf(isFake));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }
}
