/*
 * Sends metrics for download tasks and error events for this download component to the app's
 * reporting services. reportTask registers a task record with IrisTaskManager, and reportTaskAsync
 * later removes it on the shared worker thread and reports its details. reportTaskDetails turns a
 * DownloadResponse and its IrisTaskRecord into three maps (string tags, string extras and long
 * fields) and sends them as one custom report. reportError and reportErrorWithTags send an error
 * code and message to a second reporter, but only when an A/B flow-control switch allows it.
 */
package com.valdanor.basiccomponent.iris;

import am_okdownload.core.d_2;

import android.text.TextUtils;

import com.valdanor.basiccomponent.iris.connection.ConnectionSettings;
import com.valdanor.basiccomponent.iris.task.IrisTaskManager;
import com.valdanor.basiccomponent.iris.task.IrisTaskRecord;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.ReportManager;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;

import java.util.HashMap;
import java.util.Map;

public class CmtReporter2 {
    /**
     * The record is added first and then updated with the current wall-clock time and this
     * process's pid, so the update always targets a record the manager already holds.
     */
    public static void reportTask(IrisTaskRecord _record) {
        IrisTaskManager.getInstance().add(_record);
        IrisTaskManager.getInstance().update(_record, System.currentTimeMillis(), String.valueOf(android.os.Process.myPid()));
    }

    /**
     * Only the removal from IrisTaskManager is posted to the SharedHandler worker thread. The
     * detail report runs at once on the caller's thread, so the record may still be registered
     * while it is sent.
     */
    public static void reportTaskAsync(final DownloadResponse _task, final IrisTaskRecord _record) {
        SharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                IrisTaskManager.getInstance().remove(_task.getId());
            }
        });

        // Any Throwable from building or sending the report is logged and dropped, so a reporting
        // failure never reaches the download caller.
        try {
            reportTaskDetails(_task, _record);
        } catch (Throwable e) {
            Logger2.e("Iris.CMTReporter", "occur e:%s", SafeUtils.getMessage(e));
        }
    }










    /**
     * Callers must pass non-null arguments, because both are read without a null check. Through
     * reportTaskAsync, any exception here is caught and logged.
     */
    public static void reportTaskDetails(DownloadResponse _task, IrisTaskRecord _taskRecord) {
        Map<String, String> tagValues = new HashMap<>();
        SafeUtils.put((Map) tagValues, "t_sceneId", (Object) _taskRecord.getSceneId());
        // A status of 8 is reported as the literal "200". Any other status reports the numeric
        // error code, for example "-80" for a timeout mapped by ErrorCodeMapper.
        SafeUtils.put((Map) tagValues, "t_errorCode", (Object) (_task.getStatus() == 8 ? "200" : "" + _task.getErrorCode()));
        SafeUtils.put((Map) tagValues, "t_host", (Object) IrisUtils.getHost(_taskRecord.getUrl()));
        SafeUtils.put((Map) tagValues, "t_cdnStrategyEnable", (Object) (_taskRecord.getEngine() == DownloadEngine.CDN.value ? "yes" : "no"));
        SafeUtils.put((Map) tagValues, "t_rateLimitEnable", (Object) (_taskRecord.getRateLimit() > 0 ? "yes" : "no"));

        // Header lookup is case-sensitive, so three spellings are tried in turn. If none matches,
        // t_contentType is still put with the empty or null result. The tag is left out only when
        // the header map itself is null.
        Map<String, String> responseHeaders = _task.getHeaders();
        if (responseHeaders != null) {
            String contentType = SafeUtils.get(responseHeaders, "content-type");
            if (TextUtils.isEmpty(contentType)) {
                contentType = SafeUtils.get(responseHeaders, "Content-Type");
            }
            if (TextUtils.isEmpty(contentType)) {
                contentType = SafeUtils.get(responseHeaders, "Content-type");
            }
            SafeUtils.put((Map) tagValues, "t_contentType", (Object) contentType);

        }
        SafeUtils.put((Map) tagValues, "t_cache", (Object) (_task.isFromCacheFile() ? "yes" : "no"));
        // 是否后台任务
        SafeUtils.put((Map) tagValues, "t_background", (Object) (_taskRecord.isBackground() ? "yes" : "no"));

        SafeUtils.put((Map) tagValues, "t_resumeTask", (Object) (_task.isFromBreakpoint() ? "yes" : "no"));
        SafeUtils.put((Map) tagValues, "t_externalPath", (Object) (_taskRecord.useExternalPath() ? "yes" : "no"));

        // String concatenation turns a null URL into the text "null" for the f_inner_realuse_url
        // extra. The host tag is added only when the raw value is non-empty.
        String innerRealUseUrl = "" + _task.getInnerRealUseUrl();
        if (!TextUtils.isEmpty(_task.getInnerRealUseUrl())) {
            SafeUtils.put((Map) tagValues, "t_inner_realuse_host", (Object) IrisUtils.getHost(innerRealUseUrl));
        }

        // Priorities are bucketed: 2 becomes "1", 4 becomes "2", 8 becomes "3", and any other
        // value becomes "0".
        SafeUtils.put((Map) tagValues, "t_taskPriority", (Object) ("" +
                (_taskRecord.getPriority() == 2 ? 1 : (
                        _taskRecord.getPriority() == 4 ? 2 : (
                                _taskRecord.getPriority() == 8 ? 3 : 0)
                )
                )));



















        // Extras hold free-text values such as full URLs and error messages, kept apart from the
        // tags above.
        HashMap<String, String> extraValues = new HashMap<>();
        SafeUtils.put((Map) extraValues, "f_download", (Object) ("" + _taskRecord.getUrl()));
        SafeUtils.put((Map) extraValues, "f_inner_realuse_url", (Object) innerRealUseUrl);
        SafeUtils.put((Map) extraValues, "f_errorInfo", (Object) ("" + _task.getErrorMsg()));
        SafeUtils.put((Map) extraValues, "f_saveFileDir", (Object) ("" + _taskRecord.getSaveFileDir()));

        String irisId = _taskRecord.getIrisId();
        // This is "true" only for a non-empty irisId that starts with "opt2Logic".
        SafeUtils.put((Map) extraValues, "af_is_opt_logic_irisId", (Object) String.valueOf(!TextUtils.isEmpty(irisId) && irisId.startsWith("opt2Logic")));
        SafeUtils.put((Map) extraValues, "af_open_opt_logic", (Object) String.valueOf(IrisOptHelper.isOptLogicEnabled()));


        HashMap<String, Long> longValues = new HashMap<>();

        SafeUtils.put((Map) longValues, "v_downloadTimeout", (Object) Long.valueOf(_taskRecord.getDownloadTimeout()));

        // This field is always sent as -1, whatever the task's configuration.
        SafeUtils.put((Map) longValues, "v_maxRetryCount", (Object) Long.valueOf(-1L));
        SafeUtils.put((Map) longValues, "v_curRetryCount", (Object) Long.valueOf(_task.getRetryCount()));

        SafeUtils.put((Map) longValues, "v_taskTotalCost", (Object) Long.valueOf(_task.getTotalCost()));
        SafeUtils.put((Map) longValues, "v_taskWaitCost", (Object) Long.valueOf(_task.getQueueCost()));
        SafeUtils.put((Map) longValues, "v_taskLoadCost", (Object) Long.valueOf(_task.getDownloadCost()));

        SafeUtils.put((Map) longValues, "v_fileSize", (Object) Long.valueOf(_task.getTotalSize()));
        SafeUtils.put((Map) longValues, "v_downloadedSize", (Object) Long.valueOf(_task.getCurrentSize()));












        SafeUtils.put((Map) longValues, "v_rateLimit", (Object) Long.valueOf(_taskRecord.getRateLimit()));

        SafeUtils.put((Map) longValues, "av_readTimeoutInternal", (Object) Long.valueOf(ConnectionSettings.getTimeoutMs()));

        Logger2.info("Iris.CMTReporter", "reportNew: tags:%s,fields:%s,values:%s", tagValues, extraValues, longValues);
        // The report id and all three maps go out in a single call, so every field of one task
        // lands in the same record.
        ReportManager.getCmtReporter().report((new CustomReportParams.Builder()).setId(91082L)
                .setTags(tagValues).setExtras(extraValues)
                .setLongFields(longValues).build());

    }

    public static void reportError(int _errCode, String _errMsg) {



        // A fresh empty map is passed, so the report carries no tags and no shared map is exposed
        // to the reporter.
        reportErrorWithTags(_errCode, _errMsg, new HashMap<String, String>());

    }

    public static void reportErrorWithTags(int _errCode, String _errMsg, Map<String, String> _tags) {
        try {
            // The second argument is the default passed to the flow-control check, which gates
            // every error report.
            boolean allowToReport = AbTestManager.getAbTest().isFlowControl("ab_iris_report_to_marmot_5200", true);
            if (allowToReport) {
                ReportManager.getMarmotReporter().setModule(30528).setErrorCode(_errCode).setErrorMsg("" + _errMsg).setTags(_tags).report();
                d_2.c("Iris.CMTReporter", "report to marmot success, errorCode:" + _errCode + " msg:" + _errMsg);
            } else {
                d_2.c("Iris.CMTReporter", "report to marmot denied, errorCode:" + _errCode + " msg:" + _errMsg);
            }
        } catch (Exception e) {
            d_2.a("Iris.CMTReporter", "reportToMarmot error:" + SafeUtils.getMessage(e));
        }
    }

}
