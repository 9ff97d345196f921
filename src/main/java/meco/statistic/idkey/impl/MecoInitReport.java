/*
 * Reports stages of core loading and initialization as key-value events on one IDKeyReport. Every
 * method builds the same three-entry map: a fixed "type" naming the stage, "result" as "true" or
 * "false" taken from isSuccess, and "msg" holding errCode. It then calls reportKv with no numeric
 * map.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;

public class MecoInitReport {

    private static final IDKeyReport report = new IDKeyReport(11038);

    /**
     * For example, trackMecoLoadFinished(false, "E1") sends type meco_load, result false, msg E1.
     */
    public static void trackMecoLoadFinished(boolean isSuccess, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "meco_load");
        map.put("result", String.valueOf(isSuccess));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }

    /**
     * Same shape as trackMecoLoadFinished; only the type string differs, as in the methods below.
     */
    public static void trackRomFilter(boolean isSuccess, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "rom_filter");
        map.put("result", String.valueOf(isSuccess));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }

    public static void trackMecoInitBegin(boolean isSuccess, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "meco_init_begin");
        map.put("result", String.valueOf(isSuccess));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }

    public static void trackBlackList(boolean isSuccess, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "black_list");
        map.put("result", String.valueOf(isSuccess));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }

    public static void trackCompVerify(boolean isSuccess, String errCode) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "comp_verify");
        map.put("result", String.valueOf(isSuccess));
        map.put("msg", errCode);
        report.reportKv(map, null);
    }
}
