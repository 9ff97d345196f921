/*
 * Posts upgrade lifecycle events to the report endpoint. `report` fills a JSON body with the event
 * code and the target build number, internal number and version. It adds fallback fields from
 * `UpgradeConfig` for `InstallOk` only, and for `DownloadBegin` it may attach a callback that
 * forwards the outcome to `UpgradeReporter`. `reportInstallOk` describes the running app itself as
 * the target.
 */
package com.valdanor.app_upgrade.request;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.app_upgrade.UpgradeConfig;
import com.valdanor.app_upgrade.UpgradeReporter;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.IOException;

import okhttp3.HttpUrl;

public class AppUpgradeReporter {
    private static volatile AppUpgradeReporter instance = null;
    private final Context context;

    /**
     * Keeps the application context, so no activity is held. Once the instance exists, the context
     * passed to later calls is ignored.
     */
    public static AppUpgradeReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpgradeReporter.class) {
                if (instance == null) {
                    instance = new AppUpgradeReporter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so callers can also build separate instances with any context,
     * outside the singleton.
     */
    public AppUpgradeReporter(Context context) {
        this.context = context;
    }

    /**
     * Only `buildNo` comes from the caller. The internal number and version are read from the
     * running app, so after an install they describe the newly running build.
     */
    public void reportInstallOk(int buildNo) {
        AppUpgradeInfo info = new AppUpgradeInfo();
        info.buildNo = buildNo;
        info.internalNo = Foundation.instance().appTools().internalNo();
        info.version = Foundation.instance().appTools().versionName();
        report(ReportEvent.InstallOk, info);
    }

    public void report(ReportEvent event, AppUpgradeInfo info) {
        HttpUrl.Builder builder = HttpUrl.get("https://upgrade.example/api/app/v1/upgrade/report").newBuilder();
        // `code` and `to_build_no` are sent as strings, while `to_internal_no` goes as a number
        // and `to_version` as whatever `info.version` holds.
        ResourceSupplier.JsonBodyBuilder bodyBuilder = Foundation.instance()
                .resourceSupplier()
                .newJsonBuilder()
                .put("code", String.valueOf(event.code))
                .put("to_build_no", String.valueOf(info.buildNo))
                .put("to_internal_no", info.internalNo)
                .put("to_version", info.version);
        // Only `InstallOk` receives the fallback fields, and these may put `to_internal_no` a
        // second time.
        if (event.equals(ReportEvent.InstallOk)) {
            addInstallFields(bodyBuilder);
        }
        // A callback exists only for `DownloadBegin` with the flag on, and the flag defaults to
        // on. Every other event is sent without one.
        boolean shouldDebug = event.equals(ReportEvent.DownloadBegin) && AbTestManager.getAbTest().isFlowControl("ab_app_upgrade_begin_report_5610", true);
        QuickCall.Callback<Void> callback = null;
        if (shouldDebug) {
            callback = new QuickCall.Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response) {
                    // The HTTP status goes on as a string such as "200"; on failure the exception
                    // message is sent in the same slot.
                    int code = response.code();
                    UpgradeReporter.reportDownloadBeginApi(event, info, String.valueOf(code));
                }

                @Override
                public void onFailure(IOException e) {
                    UpgradeReporter.reportDownloadBeginApi(event, info, e.getMessage());
                }
            };
        }
        // Passes false for `isSync`, so the callback is not requested on the main thread.
        send(builder, bodyBuilder, false, callback );
    }

    private void addInstallFields(ResourceSupplier.JsonBodyBuilder builder) {
        // 当前应用缺少 subtype / internalNo 时，用升级配置中的值补充
        UpgradeConfig config = UpgradeConfig.getInstance();
        // Without a config, neither fallback can be filled.
        if (config == null) {
            return;
        }
        if (TextUtils.isEmpty(Foundation.instance().appTools().subtype())) {
            builder.put("sub_type", config.getUpgradeSubType());
        }
        // An internal number of zero or below counts as missing. Both `internal_no` and
        // `to_internal_no` then take the configured value, and `to_internal_no` replaces what
        // `report` put.
        if (Foundation.instance().appTools().internalNo() <= 0) {
            builder.put("internal_no", config.getUpgradeInternalNo());
            builder.put("to_internal_no", config.getUpgradeInternalNo());
        }
    }


    private <T> void send(HttpUrl.Builder builder,
                          ResourceSupplier.JsonBodyBuilder bodyBuilder,
                          boolean isSync,
                          QuickCall.Callback<T> callback) {

        // Same call shape as the upgrade check: a POST with one retry.
        QuickCall call = QuickCall.ofBusiness(builder.build().toString())
                .callbackOnMain(isSync)
                .post(bodyBuilder.build())
                .retryCnt(1)
                .build();
        if (callback != null) {
            call.enqueue(callback);
        } else {
            call.enqueue();
        }
    }
}
