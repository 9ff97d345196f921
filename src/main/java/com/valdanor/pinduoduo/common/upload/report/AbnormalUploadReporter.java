/*
 * Builds and sends telemetry about an upload that ended abnormally, from an upload request, its
 * error and the global upload and timeout settings. reportAbnormalUpload fills three maps: string
 * tags, string extras and long values. For app id "10" it hands them to the ReportDelegate held by
 * GalerieService. For every other app id it tracks them as custom event 10673 and, when an AB
 * switch is on, calls reportNewTags, which rebuilds a similar set under prefixed keys as event
 * 91089. reportMarmotError packs the same kind of data, all as strings, into one map and sends it
 * as an error report. No state is kept between calls; each call builds its own maps.
 */
package com.valdanor.pinduoduo.common.upload.report;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.delegate.ReportDelegate;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadRequest;
import com.valdanor.pinduoduo.common.upload.task.BaseUploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.http.error.HttpErrorCodes;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.timeout.TimeoutConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods; each call builds and sends its own maps, so callers need no instance
 * or setup.
 */
public class AbnormalUploadReporter {

    /**
     * The caller must pass a non-null request, error and error throwable, because
     * errorEntity.toString() and getThrowable().toString() are called directly. Any request that
     * is not an ImageUploadRequest is cast to FileUploadRequest. baseUploadTask is only read when
     * the AB switch sends control on to reportNewTags.
     */
    public static void reportAbnormalUpload(UploadRequest request, UploadError errorEntity,
            BaseUploadTask baseUploadTask) {
        Logger2.info("Galerie.Upload.AbnormalUploadReporterNew", "CMT, errorEntity:" + errorEntity.toString());

        // Tags hold short dimension values, extras hold free text such as paths and messages, and
        // values hold numeric metrics; they go to setTags, setExtras and setLongFields in that
        // order.
        HashMap<String, String> reportTags = new HashMap<>();
        HashMap<String, String> reportExtras = new HashMap<>();
        HashMap<String, Long> reportValues = new HashMap<>();

        SafeCollections.put(reportTags, "AppId", request.getAppId());
        // Only 0 maps to PUBLIC_NETWORK; every other value, including unexpected ones, is reported
        // as OFFICE_NETWORK.
        SafeCollections.put(reportTags, "NetworkEnvironment",
                request.getNetworkEnvironment() == 0 ? "PUBLIC_NETWORK"
                        : "OFFICE_NETWORK");
        SafeCollections.put(reportTags, "ReleaseOrDebug", request.isDebug() ? "Debug" : "Release");
        SafeCollections.put(reportTags, "BucketTag", request.getBucketTag());
        SafeCollections.put(reportTags, "IsReplaceUrl", String.valueOf(errorEntity.isReplaceUrl()));
        // An error code of 0 counts as success; reportNewTags reads the same condition and maps it
        // to "200".
        SafeCollections.put(reportTags, "IsSuccess", errorEntity.getErrorCode() == 0 ? "yes" : "no");
        // This is only a flag; the exact count goes into the RetryTime extra further down.
        SafeCollections.put(reportTags, "IsRetry", request.getRetryCount() > 0 ? "true" : "false");
        SafeCollections.put(reportTags, "IsNoSignatureUpload", request.isNoSignatureUpload() ? "yes" : "no");
        SafeCollections.put(reportTags, "IsParallel", request.isParallel() ? "yes" : "no");
        SafeCollections.put(reportTags, "IsOldUpload", request.isOldUpload() ? "yes" : "no");
        // Both timeouts are read from TimeoutConfig when the report is built, so they show the
        // current setting, not necessarily the one the upload ran with.
        SafeCollections.put(reportTags, "RwOverTime", String.valueOf(TimeoutConfig.getRwOverTime()));
        SafeCollections.put(reportTags, "CoOverTime", String.valueOf(TimeoutConfig.getCoOverTime()));
        // The throwable is turned into a numeric code by UploadErrorCodes; reportNewTags reuses
        // this mapping as a fallback for its error code.
        SafeCollections.put(reportTags, "ExceptionCode",
                String.valueOf(UploadErrorCodes.toErrorCode(errorEntity.getThrowable())));
        SafeCollections.put(reportTags, "IsCustomUploadHost", request.isCustomUploadHost() ? "true" : "false");
        /* 广义埋点字段添加 */
        if (request instanceof ImageUploadRequest) {
            // For images, UploadFileType tells an in-memory byte array apart from an upload that
            // reads from a file.
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) request;
            SafeCollections.put(reportTags, "UploadFileType",
                    imageUploadRequest.getImageBytes() != null ? "imageBytes" : "imageFile");
            SafeCollections.put(reportExtras, "GetExifSuccess",
                    imageUploadRequest.isExifSuccess() ? "true" : "false");
            // The two sensitive-EXIF extras are only added when the flag is set, so a
            // non-sensitive image has no such keys rather than a "false" value.
            if (imageUploadRequest.isExifSensitive()) {
                SafeCollections.put(reportExtras, "IsExifSensitive", "true");
                SafeCollections.put(reportExtras, "SensitiveExifInfo", imageUploadRequest.getSensitiveExifInfo());
            }
            SafeCollections.put(reportExtras, "ImageOperationType", imageUploadRequest.getImageOperationType());
        } else {
            // Any fileType other than 1, including 2, is reported as normalFile.
            SafeCollections.put(reportTags, "UploadFileType",
                    request.getFileType() == 1 ? "largeFile" : "normalFile"); // 1为大文件上传
            // The cast relies on every non-image request being a FileUploadRequest; the breakpoint
            // and quick-upload fields below exist only on that type.
            FileUploadRequest fileUploadRequest = (FileUploadRequest) request;
            SafeCollections.put(reportTags, "IsCreateMedia", fileUploadRequest.isCreateMedia() ? "true" : "false");
            SafeCollections.put(reportTags, "IsBoostMediaHandling",
                    fileUploadRequest.isBoostMediaHandling() ? "true" : "false");
            SafeCollections.put(reportTags, "UseBreakPoint", fileUploadRequest.isUseBreakPoint() ? "true" : "false");
            SafeCollections.put(reportExtras, "SearchBreakPointStatus", fileUploadRequest.getSearchBreakPointStatus());
            SafeCollections.put(reportExtras, "IsPartOverMaxSize",
                    fileUploadRequest.isPartOverMaxSize() ? "true" : "false");
            SafeCollections.put(reportExtras, "IsMatchQuickUpload",
                    fileUploadRequest.isMatchQuickUpload() ? "true" : "false");
            SafeCollections.put(reportExtras, "IsEnableQuickUpload",
                    fileUploadRequest.isEnableQuickUpload() ? "true" : "false");
        }

        // MediaType is passed through as returned, while MediaTypeCheck below swaps null for the
        // text "null" so the extra always carries a string.
        SafeCollections.put(reportExtras, "MediaType", request.getMediaType());
        SafeCollections.put(reportExtras, "MediaTypeCheck",
                request.getMediaTypeCheck() == null ? "null" : request.getMediaTypeCheck());

        SafeCollections.put(reportExtras, "FilePath", request.getFilePath());
        SafeCollections.put(reportExtras, "LinkUrl", errorEntity.getLinkUrl());
        SafeCollections.put(reportExtras, "RetryTime", String.valueOf(request.getRetryCount()));
        // Part retries only apply to large (split) uploads, so other file types report "0"
        // whatever getPartRetryTime returns.
        SafeCollections.put(reportExtras, "PartRetryTime",
                request.getFileType() == 1 ? String.valueOf(request.getPartRetryTime()) : "0");
        SafeCollections.put(reportExtras, "ErrorMessage", errorEntity.getErrorMessage());
        SafeCollections.put(reportExtras, "ErrorCodeValue", String.valueOf(errorEntity.getErrorCode()));
        SafeCollections.put(reportExtras, "ResponseMessage", errorEntity.getResponseMessage());
        // Unlike the other response fields, the response code goes into tags, which makes it
        // usable as a grouping dimension.
        SafeCollections.put(reportTags, "ResponseCodeValue", String.valueOf(errorEntity.getResponseCode()));
        // This dereference is why the error must carry a non-null throwable.
        SafeCollections.put(reportExtras, "ExceptionInfo", errorEntity.getThrowable().toString());
        SafeCollections.put(reportExtras, "CustomErrorInfo", errorEntity.getCustomErrorInfo());
        /* 异常场景其他配置信息汇报 */
        SafeCollections.put(reportExtras, "SplitThreshold",
                String.valueOf(GalerieUploadConfig.getInstance().getSplitThreshold()));
        // These settings come from the GalerieUploadConfig singleton at report time, so they show
        // the current configuration rather than a snapshot taken when the task started.
        SafeCollections.put(reportExtras, "SplitPartSize",
                String.valueOf(GalerieUploadConfig.getInstance().getSplitPartSize()));
        SafeCollections.put(reportExtras, "CustomInputStreamReadSize",
                String.valueOf(GalerieUploadConfig.getInstance().getInputStreamReadSize()));
        SafeCollections.put(reportExtras, "IsSingleThreadpool",
                GalerieUploadConfig.getInstance().isEnableSingleThreadpool() ? "true" : "false");
        SafeCollections.put(reportExtras, "IsReSplit",
                GalerieUploadConfig.getInstance().isEnablePipelineReSplit() ? "true" : "false");
        SafeCollections.put(reportExtras, "IsEnableCustomInputStreamModel",
                GalerieUploadConfig.getInstance().isEnableCustomInputStreamModel() ? "true" : "false");
        SafeCollections.put(reportExtras, "CustomUploadHost", request.getCustomUploadHost());
        SafeCollections.put(reportExtras, "IsUploadApiPrefix", request.isUploadApiPrefix() ? "true" : "false");
        /* 耗时和时间统计 */
        long startTime = request.getStartTime();
        // Elapsed time in milliseconds since the request started; it is only checked here and then
        // recomputed when stored.
        long realCostTime = System.currentTimeMillis() - request.getStartTime();
        // A start time of 0 means it was never set, a negative span means the clock moved back,
        // and anything over 36,000,000 ms (10 hours) is treated as implausible; all three report
        // 0. Example: a start 2,500 ms ago passes and stores about 2,500.
        if (startTime == 0 || realCostTime < 0 || realCostTime > 10 * 60 * 60 * 1000) {
            SafeCollections.put(reportValues, "CostTime", (long) 0);
        } else {
            // Calls currentTimeMillis again, so the stored value can be a few milliseconds larger
            // than the one checked above.
            SafeCollections.put(reportValues, "CostTime",
                    System.currentTimeMillis() - request.getStartTime());
        }
        SafeCollections.put(reportValues, "UploadSize", request.getUploadSize());
        SafeCollections.put(reportValues, "SpeedLimitKB", request.getSpeedLimitKb());
        // Cast to long because the value map holds Long.
        SafeCollections.put(reportValues, "MaxParallelNum", (long) request.getMaxParallelNum());
        SafeCollections.put(reportValues, "MaxProgressGap", request.getMaxProgressGap());

        // Finds the largest retry count among the parts in the retry map. Unlike reportNewTags,
        // this loop needs a non-null map, but a null entry value is handled by NullUnboxGuard.
        int maxPartRetry = 0;
        Map<Integer, Integer> map = request.getRetryMap();
        for (Map.Entry<Integer, Integer> integerIntegerEntry : map.entrySet()) {
            maxPartRetry = Math.max(maxPartRetry, NullUnboxGuard.unboxInteger(integerIntegerEntry.getValue()));
        }
        Logger2.debug("Galerie.Upload.AbnormalUploadReporterNew", "CMT, maxTotalRetry:" + maxPartRetry);
        // Whole-request retries plus the worst part's retries; the cast to long happens before the
        // add. Example: retry count 1 and retry map {0:2, 3:5} give 1 + 5 = 6.
        SafeCollections.put(reportValues, "MaxTotalRetry", (long) request.getRetryCount() + maxPartRetry);

        // App id "10" goes to the host app's ReportDelegate instead of EventTracker; if no
        // delegate is registered, nothing is reported for it and reportNewTags is not run.
        if (SafeCollections.isEqual("10", request.getAppId())) {
            ReportDelegate reportDelegate = GalerieService.getInstance().getGalerieInnerImpl().getReportDelegate();
            if (reportDelegate != null) {
                // CustomSignatureUrl is only added on the delegate path and only when the request
                // has an upload policy.
                UploadPolicy policy = request.getUploadPolicy();
                if (policy != null) {
                    SafeCollections.put(reportExtras, "CustomSignatureUrl", policy.getSignatureUrl());
                }
                // The delegate receives the same three map objects built above, with null as its
                // last argument.
                reportDelegate.report(reportTags, reportExtras, reportValues, null);
            }
        } else {
            // Every app id other than "10" is tracked as custom event 10673 with the three maps.
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(10673L).setTags(reportTags).setExtras(reportExtras)
                    .setLongFields(reportValues).build();
            EventTracker.getInstance().track(customReportParams);

            // 默认异常字段已经上报, 开关打开后, 新增tag上报
            try {
                // The extra report runs after event 10673 has been tracked. Any Throwable from the
                // AB lookup or from reportNewTags is caught and logged, so the basic report is
                // never undone by it. The switch defaults to false.
                boolean allowUseNewTags = AbTestManager.getBoolean("ab_enable_use_new_galeria_report_67700", false);
                if (allowUseNewTags) {
                    reportNewTags(request, errorEntity, baseUploadTask);
                }
            } catch (Throwable throwable) {
                Logger2.error("Galerie.Upload.AbnormalUploadReporterNew", "occur error:%s",
                        SafeCollections.stackToString(throwable));
            }
        }
    }

    /**
     * 上报新增tag
     *
     * @param request 请求
     * @param errorEntity 传递的错误
     * @param baseUploadTask 上传任务
     */
    public static void reportNewTags(UploadRequest request, UploadError errorEntity,
            BaseUploadTask baseUploadTask) {

        // Keys below use prefixes: t_ for tags, f_ and af_ for extras, v_ for values, and at_ for
        // a tag repeated from the base event.
        Map<String, String> reportTags = new HashMap<>();
        Map<String, String> reportExtras = new HashMap<>();
        Map<String, Long> reportValues = new HashMap<>();

        String bucketTag = request.getBucketTag();
        // 资源类型
        UploadTaskType.UploadMode uploadMode = baseUploadTask.getUploadType();
        // IMAGE_UPLOAD gives "0", VIDEO_UPLOAD and VIDEO_PIPELINE_UPLOAD give "3", and every other
        // mode, including FILE_UPLOAD and a null mode, gives "1". Example: VIDEO_PIPELINE_UPLOAD
        // is neither image nor file and fails the not-video test, so it yields "3". baseUploadTask
        // must be non-null.
        String resourceType = uploadMode == UploadTaskType.UploadMode.IMAGE_UPLOAD ? "0"
                : (uploadMode == UploadTaskType.UploadMode.FILE_UPLOAD
                || (uploadMode != UploadTaskType.UploadMode.VIDEO_UPLOAD
                && uploadMode != UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD)) ? "1" : "3";
        // 错误码
        String errorCode;
        // Error code priority: local 0 becomes "200"; otherwise a non-zero server code wins; then
        // a non-zero code derived from the throwable; last the local code. Example: local 5,
        // server 0, throwable code 0 gives "5".
        int localCode = errorEntity.getErrorCode();
        if (localCode == 0) {
            errorCode = "200";
        } else if (errorEntity.getServerErrorCode() != 0) {
            errorCode = String.valueOf(errorEntity.getServerErrorCode());
        } else {
            int exceptionCode = UploadErrorCodes.toErrorCode(errorEntity.getThrowable());
            errorCode = exceptionCode != 0 ? String.valueOf(exceptionCode) : String.valueOf(localCode);
        }

        // 请求状态
        String signatureServerHost = "";
        // These defaults, empty hosts, "no" flags and zero counts, are what gets reported when the
        // request has no task state.
        String uploadHost = "";
        String multiSetChainHost = "";
        String multiSet = "no";
        String multiSetSuccess = "no";
        String quickUpload = "no";
        long multiCount = 0;
        long totalCount = 0;
        // Task state carries the hosts and chain results recorded while the upload ran; it may be
        // null.
        UploadRequest.TaskState taskState = request.getTaskState();
        if (taskState != null) {
            // signature host
            String temp = taskState.signatureHost;
            // Hosts are only normalized by UrlUtils2 when non-empty; an empty or null host is
            // reported as an empty string.
            signatureServerHost = TextUtils.isEmpty(temp) ? "" : UrlUtils2.normalizeHost(temp);

            // upload host
            temp = taskState.uploadHost;
            uploadHost = TextUtils.isEmpty(temp) ? "" : UrlUtils2.normalizeHost(temp);
            // multiChainHost
            temp = taskState.multiSetHost;
            multiSetChainHost = TextUtils.isEmpty(temp) ? "" : UrlUtils2.normalizeHost(temp);
            // isMultiSet
            multiSet = taskState.isMultiSet ? "yes" : "no";
            // multiSetSuccess
            multiSetSuccess = taskState.multiSetSuccess ? "yes" : "no";
            // quickUpload
            quickUpload = taskState.quickUpload ? "yes" : "no";
            // totalCount
            totalCount = taskState.totalCount;
            // multiCount
            multiCount = taskState.twiceCount;
        }

        // certificatePinning 是否开启证书固定
        String certificatePinning = request.isCertificatePinning() ? "yes" : "no";
        // noSignatureFeatureEnable 是否支持无签名上传
        String noSignatureFeatureEnable = request.isNoSignatureUpload() ? "yes" : "no";

        // limitEnable + v_rateLimit 是否有限速
        long limitKb = NullUnboxGuard.unboxLong(request.getSpeedLimitKb());
        // A limit of 0 or below, or a null that the guard unboxes, counts as no limit; the same
        // number is also sent as v_rateLimit.
        String limitEnable = limitKb > 0 ? "yes" : "no";

        // uploadMode 上传模式
        // 普通上传0，串行上传1，并行上传2
        String newUploadMode;
        // Images and fileType 2 count as plain upload "0"; other files report "2" when parallel
        // and "1" when serial. Example: a fileType 1 request with isParallel true gives "2".
        int fileType = request.getFileType();
        if (fileType == 2 || (request instanceof ImageUploadRequest)) {
            newUploadMode = "0";
        } else {
            newUploadMode = request.isParallel() ? "2" : "1";
        }

        // isResumeTask 是否是断点续传
        // quickUploadSuccess 秒传状态
        String isResumeTask = "no";
        String quickUploadSuccess = "no";
        // Only file requests carry breakpoint and quick-upload state, so image requests keep both
        // as "no".
        if (request instanceof FileUploadRequest) {
            FileUploadRequest fileUploadRequest = (FileUploadRequest) request;
            isResumeTask = fileUploadRequest.isUseBreakPoint() ? "yes" : "no";
            quickUploadSuccess = fileUploadRequest.isMatchQuickUpload() ? "yes" : "no";
        }

        // videoResouceUploadType 视频上传时的资源类型
        String videoResourceType = "";
        // Non-video modes leave this empty, so the tag is still present but blank.
        if (uploadMode == UploadTaskType.UploadMode.VIDEO_UPLOAD) {
            videoResourceType = "normal";
        } else if (uploadMode == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            videoResourceType = "sliced";
        }

        // errorInfo 失败错误信息描述
        String errorInfo = errorEntity.getCustomErrorInfo();
        // filePath 文件名
        String filePath = request.getFilePath();

        // 文件大小
        long fileSize = request.getUploadSize();
        // limitKb 上传限速
        // 最大重试次数
        long maxRetryCount = request.getMaxRetryCount();
        // 当前重试次数
        long curRetryCount = request.getRetryCount();
        // 请求耗时
        long startTime = request.getStartTime();
        // Same plausibility window as the base report, written with long literals; out-of-range or
        // unset start times report 0.
        long realCostTime = System.currentTimeMillis() - request.getStartTime();
        if (startTime == 0L || realCostTime < 0L || realCostTime > 10L * 60 * 60 * 1000) {
            realCostTime = 0L;
        }
        long uploadMaxParallelCount = request.getMaxParallelNum();

        // 最大片重试次数
        long maxPartRetry = 0;
        // Null-tolerant form of the part-retry scan: a null map, null entries and null values are
        // skipped and leave the maximum at 0. Example: {1:3, 2:null} gives 3.
        Map<Integer, Integer> newMap = request.getRetryMap();
        if (newMap != null) {
            for (Map.Entry<Integer, Integer> entry : newMap.entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    maxPartRetry = Math.max(maxPartRetry, NullUnboxGuard.unboxInteger(entry.getValue()));
                }
            }
        }

        // maxProgressInterval 进度最大串行长度
        long maxProgressInterval = request.getMaxProgressGap();

        // The t_ tags are the dimensions of event 91089; their key strings define the reported
        // field names.
        SafeCollections.put(reportTags, "t_bucketTag", bucketTag);
        SafeCollections.put(reportTags, "t_resourceType", resourceType);
        SafeCollections.put(reportTags, "t_errorCode", errorCode);
        SafeCollections.put(reportTags, "t_signatureHost", signatureServerHost);
        SafeCollections.put(reportTags, "t_uploadHost", uploadHost);
        SafeCollections.put(reportTags, "t_multiSetHost", multiSetChainHost);
        SafeCollections.put(reportTags, "t_isMultiSet", multiSet);
        SafeCollections.put(reportTags, "t_multiSetSuccess", multiSetSuccess);
        SafeCollections.put(reportTags, "t_quickUpload", quickUpload);
        SafeCollections.put(reportTags, "t_certificatePinning", certificatePinning);
        SafeCollections.put(reportTags, "t_noSignatureFeatureEnable", noSignatureFeatureEnable);
        SafeCollections.put(reportTags, "t_limitEnable", limitEnable);
        SafeCollections.put(reportTags, "t_uploadMode", newUploadMode);
        SafeCollections.put(reportTags, "t_isResumeTask", isResumeTask);
        SafeCollections.put(reportTags, "t_quickUploadSuccess", quickUploadSuccess);
        // The key is sent with this exact spelling; changing it changes the reported field name.
        SafeCollections.put(reportTags, "t_videoResouceUploadType", videoResourceType);

        // Free-text details go into extras rather than tags.
        SafeCollections.put(reportExtras, "f_errorInfo", errorInfo);
        SafeCollections.put(reportExtras, "f_filePath", filePath);

        // Counts come from the task state and stay 0 when it is absent.
        SafeCollections.put(reportValues, "v_total_count", totalCount);
        SafeCollections.put(reportValues, "v_twice_count", multiCount);
        SafeCollections.put(reportValues, "v_fileSize", fileSize);
        SafeCollections.put(reportValues, "v_rateLimit", limitKb);
        SafeCollections.put(reportValues, "v_maxRetryCount", maxRetryCount);
        SafeCollections.put(reportValues, "v_curRetryCount", curRetryCount);
        SafeCollections.put(reportValues, "v_uploadCostTime", realCostTime);
        SafeCollections.put(reportValues, "v_uploadMaxParallelCount", uploadMaxParallelCount);
        SafeCollections.put(reportValues, "v_maxPartRetry", maxPartRetry);
        SafeCollections.put(reportValues, "v_maxProgressInterval", maxProgressInterval);

        // Mirrors IsReplaceUrl from the base event but uses yes/no instead of true/false.
        SafeCollections.put(reportTags, "at_usePreResolveIps", errorEntity.isReplaceUrl() ? "yes" : "no");

        // The af_ extras repeat base-event fields so that event 91089 can be read on its own.
        SafeCollections.put(reportExtras, "af_appId", request.getAppId());
        SafeCollections.put(reportExtras, "af_NetworkEnvironment",
                request.getNetworkEnvironment() == 0 ? "PUBLIC_NETWORK"
                        : "OFFICE_NETWORK");
        SafeCollections.put(reportExtras, "af_ReleaseOrDebug", request.isDebug() ? "Debug" : "Release");
        // Uses yes/no, while the base event's IsRetry uses true/false for the same condition.
        SafeCollections.put(reportExtras, "af_isRetry", request.getRetryCount() > 0 ? "yes" : "no");
        SafeCollections.put(reportExtras, "af_isParallel", request.isParallel() ? "yes" : "no");
        SafeCollections.put(reportExtras, "af_ExceptionCode",
                String.valueOf(UploadErrorCodes.toErrorCode(errorEntity.getThrowable())));
        SafeCollections.put(reportExtras, "af_mediaType", request.getMediaType());
        // A null check value becomes an empty string here but the text "null" in the base report.
        SafeCollections.put(reportExtras, "af_mediaTypeCheck",
                request.getMediaTypeCheck() == null ? "" : request.getMediaTypeCheck());
        SafeCollections.put(reportExtras, "af_linkUrl", errorEntity.getLinkUrl());
        SafeCollections.put(reportExtras, "af_errorMsg", errorEntity.getErrorMessage());
        SafeCollections.put(reportExtras, "af_RespCode", String.valueOf(errorEntity.getResponseCode()));
        SafeCollections.put(reportExtras, "af_sceneErrorCode", String.valueOf(errorEntity.getErrorCode()));

        // Only image requests add an operation type; file requests send no such key.
        if (request instanceof ImageUploadRequest) {
            SafeCollections.put(reportExtras, "af_imageOperationType",
                    ((ImageUploadRequest) request).getImageOperationType());
        }
        // Event 91089 always goes through EventTracker; reportNewTags has no delegate path of its
        // own.
        CustomReportParams customReportParams = new CustomReportParams.Builder()
                .setId(91089L).setTags(reportTags).setExtras(reportExtras)
                .setLongFields(reportValues).build();
        EventTracker.getInstance().track(customReportParams);

        // Logs the three maps after tracking, for local debugging.
        Logger2.info("Galerie.Upload.AbnormalUploadReporterNew", "reportNew tags:%s ,reportTags:%s ,vaules:%s",
                reportTags, reportExtras, reportValues);
    }

    /**
     * Sends one map of string fields as an error report rather than a custom event. It needs a
     * non-null request, error and throwable, and any non-image request must be a
     * FileUploadRequest.
     */
    public static void reportMarmotError(UploadRequest request, UploadError errorEntity) {
        Logger2.info("Galerie.Upload.AbnormalUploadReporterNew", "MARMOT, errorEntity:" + errorEntity.toString());
        HashMap<String, String> reportTags = new HashMap<>();

        SafeCollections.put(reportTags, "AppId", request.getAppId());
        SafeCollections.put(reportTags, "NetworkEnvironment",
                request.getNetworkEnvironment() == 0 ? "PUBLIC_NETWORK"
                        : "OFFICE_NETWORK");
        SafeCollections.put(reportTags, "ReleaseOrDebug", request.isDebug() ? "Debug" : "Release");
        SafeCollections.put(reportTags, "BucketTag", request.getBucketTag());
        SafeCollections.put(reportTags, "IsReplaceUrl", String.valueOf(errorEntity.isReplaceUrl()));
        SafeCollections.put(reportTags, "IsRetry", request.getRetryCount() > 0 ? "true" : "false");
        SafeCollections.put(reportTags, "IsNoSignatureUpload", request.isNoSignatureUpload() ? "yes" : "no");
        SafeCollections.put(reportTags, "IsParallel", request.isParallel() ? "yes" : "no");
        SafeCollections.put(reportTags, "IsOldUpload", request.isOldUpload() ? "yes" : "no");
        SafeCollections.put(reportTags, "RwOverTime", String.valueOf(TimeoutConfig.getRwOverTime()));
        SafeCollections.put(reportTags, "CoOverTime", String.valueOf(TimeoutConfig.getCoOverTime()));
        SafeCollections.put(reportTags, "ExceptionCode",
                String.valueOf(UploadErrorCodes.toErrorCode(errorEntity.getThrowable())));
        SafeCollections.put(reportTags, "IsCustomUploadHost", request.isCustomUploadHost() ? "true" : "false");
        // HttpErrorCodes turns the upload throwable into an Exception whose stack trace is
        // flattened into a single string tag.
        Exception throwable = HttpErrorCodes.toException(errorEntity.getThrowable());
        SafeCollections.put(reportTags, "ExceptionStack", Arrays.toString(throwable.getStackTrace()));
        // Logs the same code and stack that were just stored.
        Logger2.debug("Galerie.Upload.AbnormalUploadReporterNew", "MARMOT, errorCode:%s, errorStack: %s",
                String.valueOf(UploadErrorCodes.toErrorCode(errorEntity.getThrowable())),
                Arrays.toString(throwable.getStackTrace()));
        SafeCollections.put(reportTags, "CustomErrorInfo", errorEntity.getCustomErrorInfo());

        // Numeric fields are turned into strings because this report carries only a string map.
        SafeCollections.put(reportTags, "SpeedLimitKB", String.valueOf(request.getSpeedLimitKb()));
        SafeCollections.put(reportTags, "MaxParallelNum", String.valueOf(request.getMaxParallelNum()));
        SafeCollections.put(reportTags, "MaxProgressGap", String.valueOf(request.getMaxProgressGap()));
        SafeCollections.put(reportTags, "MediaType", request.getMediaType());
        /* 广义埋点字段添加 */
        if (request instanceof ImageUploadRequest) {
            // The image branch here sends only UploadFileType; EXIF and operation-type fields from
            // the custom event are not included.
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) request;
            SafeCollections.put(reportTags, "UploadFileType",
                    imageUploadRequest.getImageBytes() != null ? "imageBytes" : "imageFile");
        } else {
            SafeCollections.put(reportTags, "UploadFileType",
                    request.getFileType() == 1 ? "largeFile" : "normalFile"); // 1为大文件上传
            // Same cast as in reportAbnormalUpload; breakpoint and quick-upload fields go into
            // tags here because this report has no separate extras map.
            FileUploadRequest fileUploadRequest = (FileUploadRequest) request;
            SafeCollections.put(reportTags, "IsCreateMedia", fileUploadRequest.isCreateMedia() ? "true" : "false");
            SafeCollections.put(reportTags, "IsBoostMediaHandling",
                    fileUploadRequest.isBoostMediaHandling() ? "true" : "false");
            SafeCollections.put(reportTags, "UseBreakPoint", fileUploadRequest.isUseBreakPoint() ? "true" : "false");
            SafeCollections.put(reportTags, "SearchBreakPointStatus", fileUploadRequest.getSearchBreakPointStatus());
            SafeCollections.put(reportTags, "IsPartOverMaxSize",
                    fileUploadRequest.isPartOverMaxSize() ? "true" : "false");
            SafeCollections.put(reportTags, "IsMatchQuickUpload",
                    fileUploadRequest.isMatchQuickUpload() ? "true" : "false");
            SafeCollections.put(reportTags, "IsEnableQuickUpload",
                    fileUploadRequest.isEnableQuickUpload() ? "true" : "false");
        }
        SafeCollections.put(reportTags, "FilePath", request.getFilePath());

        SafeCollections.put(reportTags, "LinkUrl", errorEntity.getLinkUrl());
        SafeCollections.put(reportTags, "RetryTime", String.valueOf(request.getRetryCount()));
        SafeCollections.put(reportTags, "PartRetryTime",
                request.getFileType() == 1 ? String.valueOf(request.getPartRetryTime()) : "0");
        SafeCollections.put(reportTags, "ResponseMessage", errorEntity.getResponseMessage());
        SafeCollections.put(reportTags, "ResponseCodeValue", String.valueOf(errorEntity.getResponseCode()));
        SafeCollections.put(reportTags, "ExceptionInfo", errorEntity.getThrowable().toString());
        /* 耗时和时间统计 */
        long startTime = request.getStartTime();
        // Same 10-hour window as the other reports, but the result is stored as a string.
        long realCostTime = System.currentTimeMillis() - request.getStartTime();
        if (startTime == 0 || realCostTime < 0 || realCostTime > 10 * 60 * 60 * 1000) {
            SafeCollections.put(reportTags, "CostTime", String.valueOf(0));
        } else {
            SafeCollections.put(reportTags, "CostTime",
                    String.valueOf(System.currentTimeMillis() - request.getStartTime()));
        }
        SafeCollections.put(reportTags, "UploadSize", String.valueOf(request.getUploadSize()));

        /* 异常场景其他配置信息汇报 */
        SafeCollections.put(reportTags, "SplitThreshold",
                String.valueOf(GalerieUploadConfig.getInstance().getSplitThreshold()));
        // Configuration is read from the singleton at report time, as in the custom event.
        SafeCollections.put(reportTags, "SplitPartSize",
                String.valueOf(GalerieUploadConfig.getInstance().getSplitPartSize()));
        SafeCollections.put(reportTags, "CustomInputStreamReadSize",
                String.valueOf(GalerieUploadConfig.getInstance().getInputStreamReadSize()));
        SafeCollections.put(reportTags, "IsSingleThreadpool",
                GalerieUploadConfig.getInstance().isEnableSingleThreadpool() ? "true" : "false");
        SafeCollections.put(reportTags, "IsReSplit",
                GalerieUploadConfig.getInstance().isEnablePipelineReSplit() ? "true" : "false");
        SafeCollections.put(reportTags, "IsEnableCustomInputStreamModel",
                GalerieUploadConfig.getInstance().isEnableCustomInputStreamModel() ? "true" : "false");
        SafeCollections.put(reportTags, "CustomUploadHost", request.getCustomUploadHost());
        SafeCollections.put(reportTags, "IsUploadApiPrefix", request.isUploadApiPrefix() ? "true" : "false");

        // App id "10" uses the delegate's error overload; with no delegate registered, nothing is
        // reported.
        if (SafeCollections.isEqual("10", request.getAppId())) {
            ReportDelegate reportDelegate = GalerieService.getInstance().getGalerieInnerImpl().getReportDelegate();
            if (reportDelegate != null) {
                UploadPolicy policy = request.getUploadPolicy();
                if (policy != null) {
                    SafeCollections.put(reportTags, "CustomSignatureUrl", policy.getSignatureUrl());
                }
                // The delegate gets the local error code and message separately from the tag map,
                // with null for the last two arguments.
                reportDelegate.report(errorEntity.getErrorCode(), errorEntity.getErrorMessage(), reportTags, null,
                        null);
            }
        } else {
            // Other app ids send an error report under module 30370 with the local error code; the
            // whole tag map travels as extras.
            ErrorReportParams errorReportParams = new ErrorReportParams.Builder()
                    .setErrorCode(errorEntity.getErrorCode()).setModule(30370)
                    .setErrorMsg(errorEntity.getErrorMessage()).setExtras(reportTags).build();
            EventTracker.getInstance().track(errorReportParams);
        }
    }
}
