/*
 * Gives GalerieService the app-side upload settings through one anonymous GalerieInnerImpl. Its
 * methods report the test flag from ServiceEnv, the version name, a DNS resolver, a reporter,
 * upload info, the default environment and a fixed business id. They also give zero retries, null
 * uid, app key and sign key, and debug mode off.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.uploadinfo.UploadInfoProvider;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.common.upload.callback.GalerieInnerImpl;
import com.valdanor.pinduoduo.common.upload.callback.GalerieReporter;
import com.valdanor.pinduoduo.common.upload.callback.GalerieUploadInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

import java.util.Map;

/*
* galerie 数据上传
* */
public class GalerieUploadInitTask implements InitTask {
    @Override
    public void init(Application application) {
        GalerieService.getInstance().setGalerieInnerImpl(new GalerieInnerImpl() {
            @Override
            public boolean isTestEnv() {
                // True only for ServiceEnv value 2, the value EnvironmentInitTask maps to TEST;
                // every other value counts as production here.
                return ServiceEnv.getEnv() == 2;
            }

            @Override
            public String getVersionName() {
                return AppBuildInfo.getVersionName();
            }

            @Override
            public okhttp3.Dns getDns() {
                // A new HttpDnsResolver, used as an okhttp3.Dns, is created on every call, as is
                // the UploadInfoProvider returned below.
                return new HttpDnsResolver();
            }

            @Override
            public GalerieReporter getReporter() {
                return new GalerieReporter() {
                    @Override
                    public void reportError(int errorCode, String errorMessage, Map<String, String> tags, Map<String, Long> longFields, Map<String, Float> floatFields) {

                    }

                    @Override
                    public void reportMetrics(Map<String, String> dimensions, Map<String, String> tags, Map<String, Long> longFields, Map<String, Float> floatFields) {

                    }
                };
            }

            @Override
            public GalerieUploadInfo getUploadInfo() {
                return new UploadInfoProvider();
            }

            @Override
            public UploadTaskType.Environment getEnvironment() {
                return UploadTaskType.Environment.DEFAULT_ENVIRONMENT;
            }

            @Override
            public String getBizId() {
                return "10";
            }

            @Override
            public int getRetryCount() {
                return 0;
            }

            @Override
            public String getUid() {
                return null;
            }

            @Override
            public String getAppKey() {
                return null;
            }

            @Override
            public String getSignKey() {
                return null;
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }
        });
    }
}
