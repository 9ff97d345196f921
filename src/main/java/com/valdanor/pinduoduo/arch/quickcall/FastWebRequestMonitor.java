/*
 * Reports timing for FastWeb network requests as custom tracker events. A lazily created singleton
 * reads a JSON list of paths from remote config, and a listener replaces that list when the key
 * changes. report() posts its work to the network handler with a one-second delay. That task turns
 * FastWebTimingModel timestamps into phase durations, collects tags, string fields and long
 * values, and sends event 90362; it also sends event 91018 through reportPartial when the model's
 * path is in the list. Two static helpers fetch the model attached as a tag to an OkHttp Call or
 * Request.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * FastWeb网络请求各个节点Timing耗时数据上报
 */
public class FastWebRequestMonitor {

    private static final String TAG = "FastWebRequestMonitor";
    /**
     * Replaced as a whole, never edited in place, by the constructor and the config listener; it
     * starts empty, so a config that fails to parse at startup means no partial reports.
     */
    private List<String> partPathList = new ArrayList<>();
    private final static String CONFIG_KEY = "Network.config_for_fast_web_part_report";

    private static volatile FastWebRequestMonitor instance;

    private FastWebRequestMonitor() {
        //监控 Network.config_for_fast_web_part_report 表单变化
        String fastWebPartReportConfig = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, "[\"/sub_often_buy_goods.html\"]");
        if (!TextUtils.isEmpty(fastWebPartReportConfig)) {
            try {
                // Parsed as a raw List; report() matches model.path against it with contains, so
                // only string entries can match.
                List list = JSONFormatUtils.fromJson(fastWebPartReportConfig, List.class);
                if (list != null) {
                    partPathList = list;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "fastWebPartReportConfig parse error" + ex.toString());
            }
        }
        Logger.i(TAG, "fastWebPartReportConfig: " + partPathList);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldVaule, String newValue) {
                // An empty new value is ignored, so clearing the config leaves the last parsed
                // list in effect rather than turning partial reports off.
                if (CONFIG_KEY.equals(key) && !TextUtils.isEmpty(newValue)) {
                    try {
                        List list = JSONFormatUtils.fromJson(newValue, List.class);
                        if (list != null) {
                            partPathList = list;
                            Logger.i(TAG, "fastWebPartReportConfig changed: " + partPathList);
                        }

                    } catch (Exception ex) {
                        Logger.e(TAG, "fastWebPartReportConfig parse error" + ex.toString());
                    }
                }
            }
        });
    }

    public static FastWebRequestMonitor getInstance() {
        // Double-checked locking; because instance is volatile, a thread that sees it non-null
        // also sees the fully constructed monitor.
        if (instance == null) {
            synchronized (FastWebRequestMonitor.class) {
                if (instance == null) {
                    instance = new FastWebRequestMonitor();
                }
            }
        }
        return instance;
    }


    /**
     * 上报各个节点的耗时
     */
    public void report(final FastWebTimingModel model) {

        // The task runs 1000 ms after this call, so it reads the model's fields at that time;
        // timestamps written in the meantime are included.
        NetworkHandlerProvider.getHandler().postDelayed("FastWebRequestMonitor#report",new Runnable() {
            @Override
            public void run() {
                if (model != null) {
                    HashMap<String, String> tags = new HashMap<>();
                    HashMap<String, String> fields = new HashMap<>();
                    HashMap<String, Long> values = new HashMap<>();

                    // 请求开始到启动兜底请求的时间差
                    long backupRetryGap = 0l;
                    // Example: startTime 1000, backupRetryStartTime 1300 and endTime 2000 give a
                    // gap of 300, a total of 1000 and a real total of 700; with no backup start
                    // the gap stays 0 and the real total equals the total.
                    if (model.startTime > 0 && model.backupRetryStartTime > 0l)
                        backupRetryGap = model.backupRetryStartTime - model.startTime;
                    long nslTotal = 0;
                    if (model.startTime > 0 && model.endTime > 0)
                        nslTotal = model.endTime - model.startTime;
                    // fastweb分段都从兜底请求开始算起
                    long nslReal = nslTotal;
                    if (backupRetryGap > 0)
                        nslReal -= backupRetryGap;

                    long nslDNS = 0;
                    // Each phase is computed only when both of its timestamps are positive;
                    // otherwise it is reported as 0.
                    if (model.dnsEndTime > 0 && model.dnsStartTime > 0)
                        nslDNS = model.dnsEndTime - model.dnsStartTime; // dns lookup 阶段

                    long nslSend = 0;
                    long nslSendBody = 0;
                    if (model.requestBodyEndTime > 0 && model.requestBodyStartTime > 0)
                        nslSendBody = model.requestBodyEndTime - model.requestBodyStartTime;

                    long nslSendHeader = 0;
                    if (model.requestHeadersEndTime > 0 && model.requestHeadersStartTime > 0)
                        nslSendHeader = model.requestHeadersEndTime - model.requestHeadersStartTime;

                    nslSend = nslSendHeader + nslSendBody; // request header和body的总耗时
                    long nslRecv = 0;
                    if (model.responseBodyEndTime > 0 && model.responseBodyStartTime > 0)
                        nslRecv = model.responseBodyEndTime - model.responseBodyStartTime;

                    long nslTransfer = 0;
                    // Transfer is the wait from requestEndTime to responseHeadersStartTime.
                    if (model.responseHeadersStartTime > 0 && model.requestEndTime > 0)
                        nslTransfer = model.responseHeadersStartTime - model.requestEndTime;

                    long nslSsl = 0;
                    if (model.sslEndTime > 0 && model.sslStartTime > 0)
                        nslSsl = model.sslEndTime - model.sslStartTime;

                    long nslTcp = 0;
                    // The TLS span is subtracted because the connect window is taken to contain
                    // the handshake: connect from 100 to 400 with ssl from 250 to 380 gives ssl
                    // 130 and tcp 170.
                    if (model.connectFailedTime > 0 && model.connectStartTime > 0)
                        nslTcp = model.connectFailedTime - model.connectStartTime - nslSsl;

                    // a finished connect takes precedence
                    if (model.connectEndTime > 0 && model.connectStartTime > 0)
                        nslTcp = model.connectEndTime - model.connectStartTime - nslSsl;


                    // Host, path and scheme go in as they are, even if null; booleans are encoded
                    // as "1"/"0" for some keys and "true"/"false" for others, and readers must
                    // match each key's form.
                    tags.put("t_code", String.valueOf(model.responseCode));
                    tags.put("t_host", model.host);
                    tags.put("t_path", model.path);
                    tags.put("t_scheme", model.scheme);
                    tags.put("t_has_dns_process", String.valueOf(model.hasDnsProcess));
                    tags.put("t_valid_report", model.validReport ? "1" : "0");
                    tags.put("t_is_backup_retry", model.isBackupRetry ? "1" : "0");
                    tags.put("t_is_multi_active_func_enable", model.multiActiveFuncEnable ? "true" : "false");
                    tags.put("t_is_multi_active_config_enable", model.multiActiveConfigEnable ? "true" : "false");
                    tags.put("t_is_multi_active_success", model.multiActiveSuccess ? "true" : "false");


                    fields.put("f_error_msg", model.errorMsg != null ? model.errorMsg : "");
                    fields.put("t_multi_active_redirect_host", model.multiActiveRedirectHost == null ? "" : model.multiActiveRedirectHost);
                    // Extras are merged after f_error_msg and t_multi_active_redirect_host, so an
                    // extra with either name replaces it. They are merged before
                    // af_pquic_errorcode, af_fastweb_detail and f_resp_from_quic, so those
                    // computed fields win over extras of the same name. Likewise every fixed v_
                    // value below overwrites an extra value of the same key.
                    if (model.extraFields != null)
                        fields.putAll(model.extraFields);
                    if (model.extraValues != null) {
                        values.putAll(model.extraValues);
                    }
                    fields.put("af_pquic_errorcode", String.valueOf(model.pquicErrorCode));
                    // The full model dump from toString is attached and logged only when this AB
                    // flag is on; true is passed as the flag's second argument.
                    if (AbTestManager.getAbTest().isFlowControl("ab_enable_fill_all_info_61000", true)) {
                        String fastwebDetail = model.toString();
                        fields.put("af_fastweb_detail", fastwebDetail);
                        Logger.i(TAG,"fill all info af_fastweb_detail:%s",fastwebDetail);
                    }
                    fields.put("f_resp_from_quic", model.responseFromQuic ? "1" : "0");

                    values.put("v_SL_total", nslTotal);
                    values.put("v_SL_dns", nslDNS);
                    values.put("v_SL_send", nslSend);
                    values.put("v_SL_recv", nslRecv);
                    values.put("v_SL_transfer", nslTransfer);
                    values.put("v_SL_ssl", nslSsl);
                    values.put("v_SL_tcp", nslTcp);
                    values.put("av_proc_duration", model.procDuration);
                    values.put("v_SL_backup_retry_gap", backupRetryGap);
                    values.put("v_SL_real_total", nslReal);
                    // A missing or non-increasing multi-active span is reported as -1, unlike the
                    // 0 used for other absent phases.
                    if (model.multiActiveStartTime > 0 && model.multiActiveEndTime > 0 && model.multiActiveEndTime > model.multiActiveStartTime) {
                        values.put("v_multi_active_cost_time", model.multiActiveEndTime - model.multiActiveStartTime);
                    } else {
                        values.put("v_multi_active_cost_time", -1l);
                    }

                    // These offsets are sent only when startTime is known; each is 0 unless its
                    // timestamp is positive and later than startTime.
                    if (model.startTime > 0) {
                        values.put("v_start_to_dns_start_cost", model.dnsStartTime > 0 && model.dnsStartTime > model.startTime ? model.dnsStartTime - model.startTime : 0);
                        values.put("v_start_to_connect_start_cost", model.connectStartTime > 0 && model.connectStartTime > model.startTime ? model.connectStartTime - model.startTime : 0);
                        values.put("v_start_to_send_header_start_cost", model.requestHeadersStartTime > 0 && model.requestHeadersStartTime > model.startTime ? model.requestHeadersStartTime - model.startTime : 0);
                        values.put("v_start_to_send_body_end_cost", model.requestEndTime > 0 && model.requestEndTime > model.startTime ? model.requestEndTime - model.startTime : 0);
                        values.put("v_start_to_read_header_start_cost", model.responseHeadersStartTime > 0 && model.responseHeadersStartTime > model.startTime ? model.responseHeadersStartTime - model.startTime : 0);
                    }

                    CustomReportParams params = new CustomReportParams.Builder()
                            .setId(90362L)
                            .setTags(tags)
                            .setExtras(fields)
                            .setLongFields(values)
                            .build();
                    EventTracker.getInstance().report(params);
                    // The slim report is sent in addition to the full one, on the same handler
                    // task, and only when the path matches an entry exactly.
                    if (partPathList != null && partPathList.contains(model.path)) {
                        reportPartial(model);
                    }

                    Logger.d(TAG, "report fastWeb:tags:%s ,fileds:%s ,values:%s", tags, fields, values);

                } else {
                    Logger.e(TAG, "fastwebModel is null ignore this report");
                }

            }
        }, 1000);

    }


    /**
     * 上报精简指标
     */
    private void reportPartial(FastWebTimingModel model) {
        Logger.i(TAG, "fastWebPartReportPathList enable");

        // Sends only the request identity and multi-active fields, using the same -1 rule for the
        // multi-active duration as the full report.
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, Long> values = new HashMap<>();


        tags.put("t_code", String.valueOf(model.responseCode));
        tags.put("t_host", model.host);
        tags.put("t_path", model.path);
        tags.put("t_scheme", model.scheme);
        tags.put("t_is_multi_active_func_enable", model.multiActiveFuncEnable ? "true" : "false");
        tags.put("t_is_multi_active_config_enable", model.multiActiveConfigEnable ? "true" : "false");
        tags.put("t_is_multi_active_success", model.multiActiveSuccess ? "true" : "false");

        fields.put("t_multi_active_redirect_host", model.multiActiveRedirectHost == null ? "" : model.multiActiveRedirectHost);

        if (model.multiActiveStartTime > 0 && model.multiActiveEndTime > 0 && model.multiActiveEndTime > model.multiActiveStartTime) {
            values.put("v_multi_active_cost_time", model.multiActiveEndTime - model.multiActiveStartTime);
        } else {
            values.put("v_multi_active_cost_time", -1l);
        }

        CustomReportParams params = new CustomReportParams.Builder()
                .setId(91018L)
                .setTags(tags)
                .setExtras(fields)
                .setLongFields(values)
                .build();
        EventTracker.getInstance().report(params);

    }

    /**
     * 从quickCall中获取fastWeb监控要用Model
     */
    public static FastWebTimingModel getFastWebDetailModel(Call quickCall) {
        // A null call or request gives null; otherwise this returns the model stored under its
        // class tag, which is null if none was attached.
        if (quickCall != null && quickCall.request() != null)
            return quickCall.request().tag(FastWebTimingModel.class);
        else
            return null;
    }

    /**
     * 从request中获取fastWeb监控要用Model
     */
    public static FastWebTimingModel getFastWebDetailModel(Request request) {
        // Returns null for a null request, and otherwise the tag stored under FastWebTimingModel's
        // class, which is null if none was attached.
        if (request != null)
            return request.tag(FastWebTimingModel.class);
        else
            return null;
    }

}
