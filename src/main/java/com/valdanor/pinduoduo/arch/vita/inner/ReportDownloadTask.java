/*
 * Posts one component status report as JSON to the provider host plus a fixed path. The
 * constructor fills a serializable request whose fields Gson writes under snake_case names via
 * @SerializedName. run serializes that request and enqueues an asynchronous call, logging only the
 * outcome. DownloadReporter creates these with the status constants and submits them to an IO
 * thread pool.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.IOException;
import java.io.Serializable;

public class ReportDownloadTask implements Runnable {

    private static final String TAG = "Vita.ReportDownloadTask";
    private static final String REPORT_PATH = "/api/app/v1/component/report";
    private final DownloadReportRequest request = new DownloadReportRequest();
    /**
     * Value written to the status field for a failed download; DownloadReporter uses all three
     * constants.
     */
    public static final int STATUS_DOWNLOAD_FAILURE = 3;

    public static final int STATUS_PATCH_FAILURE = 6;


    public static final int STATUS_DOWNLOAD_SUCCESS = 5;

    /**
     * componentKey is sent as cpnt_id; privateProperties is passed through unchanged.
     */
    public ReportDownloadTask(int status, long deployId, String componentKey, String privateProperties) {
        request.status = status;
        request.deployId = deployId;
        request.cpntId = componentKey;
        request.privateProperties = privateProperties;
    }

    @Override
    public void run() {
        if (request == null) {
            return;
        }
        String bodyStr = JSONFormatUtils.toJson(request);
        // If serialization yields nothing, no request is sent.
        if (TextUtils.isEmpty(bodyStr)) {
            return;
        }

        // The target URL is the provider's host followed directly by REPORT_PATH.
        QuickCall quickCall = QuickCall.ofBusiness(VitaContext.getVitaProvider().providerHost() + REPORT_PATH).postJson(bodyStr).build();
        // enqueue does not wait for the response, so run returns before it arrives. Any delivered
        // response is logged as success without reading its body or code.
        quickCall.enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                Logger2.info(TAG, "report success");
            }

            @Override
            public void onFailure(IOException exception) {
                if (exception != null) {
                    Logger2.error(TAG, "report fail: ", exception.getMessage());
                }
            }
        });
    }

    static class DownloadReportRequest implements Serializable {
        private static final long serialVersionUID = 140616392998572195L;

        @SerializedName("status")
        int status;

        @SerializedName("deploy_id")
        long deployId;

        @SerializedName("cpnt_id")
        String cpntId;

        @SerializedName("private_properties")
        String privateProperties;
    }
}
