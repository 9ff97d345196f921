/*
 * Static helpers that turn native Titan task reports into calls on the optional net-log sink from
 * TitanNetLogger. Each method does nothing unless the sink is set and the report maps it reads are
 * present. Each filters by report id or a flag and by tag values, then reads strings from fileds
 * and tags and numbers from values. Missing numbers are passed as -1 in most calls, but as 0 for
 * ping and push traffic and for connect timings when the values map is absent.
 */
package com.valdanor.basiccomponent.titan.service;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.util.TitanNetLogger;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class TitanRecordUtil {
    private static final String logTag = "NetLog.TitanRecordUtil";
    /**
     * Compared with the t_hassend field in recordApi. Only this value counts as sent.
     */
    private static final String sentFlagValue = "1";

    /**
     * Only report id 3 is recorded as a connect attempt. Other ids are ignored.
     */
    static void recordConnect(int id) {
        TitanNetLogger.ITitanNetLog netlog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netlog != null && id == 3) {
            netlog.recordTitanConnect();
            Logger2.debug(logTag, "titan connecting");
        }
    }

    /**
     * Records only report id 1 whose t_code tag equals "0". For example, values holding only
     * tv_dns 12 give dnsTime 12 and tcpTime -1.
     */
    static void recordConnectInfo(int id, TitanTaskReportStructure reportObject) {
        TitanNetLogger.ITitanNetLog netlog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netlog != null && id == 1 && reportObject != null) {
            String url = "";
            if (reportObject.fileds != null && SafeCollections.get(reportObject.fileds, "t_url") != null) {
                url = SafeCollections.get(reportObject.fileds, "t_url");
            }
            if (reportObject.tags != null && SafeCollections.get(reportObject.tags, "t_code") != null && SafeCollections.equals("0", SafeCollections.get(reportObject.tags, "t_code"))) {
                Logger2.debug(logTag, "titan connect api: " + url);
                // These stay 0 when the values map is null, and become -1 only when the map exists
                // but lacks the key.
                long dnsTime = 0;
                long tcpTime = 0;
                if (reportObject.values != null) {
                    dnsTime = SafeCollections.get(reportObject.values, "tv_dns") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_dns"));
                    tcpTime = SafeCollections.get(reportObject.values, "tv_tcp") != null ? NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_tcp")) : -1L;
                }
                netlog.recordTitanConnectInfo(dnsTime, tcpTime, url);
            }
        }
    }

    static void recordPing(int id, TitanTaskReportStructure reportObject) {
        TitanNetLogger.ITitanNetLog netlog = TitanNetLogger.getInstance().getITitanNetLog();
        // Counts as a ping only for id 6 with t_cmd "6". The traffic comes from tv_size, or 0 if
        // it is absent.
        if (netlog != null && id == 6 && reportObject != null && reportObject.tags != null && TextUtils.equals(SafeCollections.get(reportObject.tags, "t_cmd"), "6")) {
            HashMap<String, Long> values = reportObject.values;
            long total = 0;
            if (values != null && values.containsKey("tv_size")) {
                total = NullUnboxGuard.unbox(SafeCollections.get(values, "tv_size"));
            }
            Logger2.debug(logTag, "titan ping, traffic:" + total);
            netlog.recordTitanPing(total);
        }
    }

    static void recordPush(int id, TitanTaskReportStructure reportObject) {
        TitanNetLogger.ITitanNetLog netlog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netlog != null && reportObject != null) {
            // Takes ids 12 and 6. For id 12, sync, sync_item and sync_http commands are skipped.
            // For id 6, t_cmd "2" and "6" are skipped, so reports counted by recordPing are not
            // also counted as push.
            if (id == 12 || id == 6) {
                boolean willUse = true;
                if (id == 12) {
                    if (reportObject.tags != null) {
                        String command = SafeCollections.get(reportObject.tags, "t_command");
                        if (SafeCollections.equals("sync", (Object) command) || SafeCollections.equals("sync_item", (Object) command) || SafeCollections.equals("sync_http", (Object) command)) {
                            Logger2.debug(logTag, "titan push skip, t_command: " + command);
                            willUse = false;
                        }
                    }
                } else if (id == 6 && reportObject.tags != null) {
                    String cmd = SafeCollections.get(reportObject.tags, "t_cmd");
                    if (TextUtils.equals(cmd, "2") || TextUtils.equals(cmd, "6")) {
                        Logger2.debug(logTag, "titan push skip, t_cmd: " + cmd);
                        willUse = false;
                    }
                }
                if (willUse && reportObject.fileds != null && reportObject.tags != null) {
                    String scene = SafeCollections.get(reportObject.fileds, "ps_scene");
                    // A missing or empty ps_scene ends the method without recording.
                    if (TextUtils.isEmpty(scene)) {
                        Logger2.debug(logTag, "titan push skip, scene is empty");
                        return;
                    }
                    long total = 0;
                    HashMap<String, Long> values = reportObject.values;
                    if (values != null && values.containsKey("tv_size")) {
                        total = NullUnboxGuard.unbox(SafeCollections.get(values, "tv_size"));
                    }
                    Logger2.debug(logTag, "titan push , scene: " + scene + "traffic:" + total);
                    netlog.recordTitanPush(scene, total);
                }
            }
        }
    }

    /**
     * Runs only when recordInner is true. A URL found in the configured skip set is dropped.
     * Otherwise, if ps_scene is present, the URL is prefixed with it: scene "a" and URL "b" give
     * "a/b".
     */
    static void recordInner(boolean recordInner, TitanTaskReportStructure reportObject) {
        TitanNetLogger.ITitanNetLog netlog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netlog != null && recordInner && reportObject != null && reportObject.fileds != null && reportObject.values != null) {
            String url;
            if (SafeCollections.get(reportObject.fileds, "t_url") == null) {
                url = "";
            } else {
                url = SafeCollections.get(reportObject.fileds, "t_url");
            }
            boolean willUse = true;
            // The skip check uses the raw URL before any scene prefix is added. The first call
            // here also builds the TitanRecordConfig singleton.
            if (TitanRecordConfig.getInstance().getProcessInnerSet().contains(url)) {
                willUse = false;
                Logger2.debug(logTag, "titan inner skip: " + url);
            }
            if (willUse) {
                if (SafeCollections.get(reportObject.fileds, "ps_scene") != null) {
                    url = SafeCollections.get(reportObject.fileds, "ps_scene") + "/" + url;
                }
                long sendSize = SafeCollections.get(reportObject.values, "tv_sendsize") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_sendsize"));
                long recvSize = SafeCollections.get(reportObject.values, "tv_recvsize") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_recvsize"));
                long totalTime = SafeCollections.get(reportObject.values, "tv_total") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_total"));
                netlog.recordTitanInnerInfo(url, sendSize, recvSize, totalTime);
                Logger2.debug(logTag, "titan inner: " + url);
            }
        }
    }

    /**
     * Runs only when recordApi is false, which is the opposite of recordInner's flag. If a caller
     * passes the same flag to both, at most one of them records.
     */
    static void recordApi(boolean recordApi, TitanTaskReportStructure reportObject) {
        TitanNetLogger.ITitanNetLog netlog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netlog != null && !recordApi && reportObject != null && reportObject.fileds != null && reportObject.values != null && reportObject.tags != null) {
            // Only reports whose t_hassend field equals "1" are recorded as API calls. Any other
            // value, or a missing field, just logs "use short".
            if (SafeCollections.equals(sentFlagValue, SafeCollections.get(reportObject.fileds, "t_hassend"))) {
                String url;
                if (SafeCollections.get(reportObject.fileds, "t_url") == null) {
                    url = "";
                } else {
                    url = SafeCollections.get(reportObject.fileds, "t_url");
                }
                long sendSize = SafeCollections.get(reportObject.values, "tv_sendsize") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_sendsize"));
                long recvSize = SafeCollections.get(reportObject.values, "tv_recvsize") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_recvsize"));
                long totalTime = SafeCollections.get(reportObject.values, "tv_total") == null ? -1L : NullUnboxGuard.unbox(SafeCollections.get(reportObject.values, "tv_total"));
                // A missing report code is sent as an empty string, while missing numbers above
                // are sent as -1.
                String reportCode = SafeCollections.get(reportObject.tags, "t_report_code") == null ? "" : SafeCollections.get(reportObject.tags, "t_report_code");
                netlog.recordTitanApiInfo(url, sendSize, recvSize, totalTime, reportCode);
                Logger2.debug(logTag, "titan api: " + url);
                return;
            }
            Logger2.debug(logTag, "titan api failed, use short");
        }
    }
}
