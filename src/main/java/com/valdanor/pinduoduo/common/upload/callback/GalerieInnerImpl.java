package com.valdanor.pinduoduo.common.upload.callback;

import com.valdanor.pinduoduo.common.upload.delegate.ReportDelegate;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;

import okhttp3.Dns;

/**
 * What the host app tells the upload service: environment, hosts, DNS, reporter and identity.
 */
public interface GalerieInnerImpl {
    boolean isTestEnv();

    String getVersionName();

    Dns getDns();

    GalerieReporter getReporter();

    GalerieUploadInfo getUploadInfo();

    UploadTaskType.Environment getEnvironment();

    String getBizId();

    int getRetryCount();

    String getUid();

    String getAppKey();

    String getSignKey();

    boolean isDebugMode();

    /**
     * A fresh access token after the host answered 424; none unless the app gives one.
     */
    default String getAccessToken() {
        return null;
    }

    default ReportDelegate getReportDelegate() {
        return getReporter();
    }
}
