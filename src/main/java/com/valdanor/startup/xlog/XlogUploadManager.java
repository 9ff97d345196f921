/*
 * Singleton that configures the xlog upload library and sends upload requests. init must run
 * before upload. It sets up XlogUpload with an id and hosts chosen by environment, the log path,
 * the app version, and an info provider for the auth header, time, app id and user id. upload
 * turns an XlogUploadInfo into a request keyed by its uuid that carries its date. The request is
 * not limited to Wi-Fi and reports to one shared listener that only logs.
 */
package com.valdanor.startup.xlog;

import android.app.Application;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.xlog_upload.HostProvider;
import com.valdanor.pinduoduo.xlog_upload.UploadInfoProvider;
import com.valdanor.pinduoduo.xlog_upload.UploadListener;
import com.valdanor.pinduoduo.xlog_upload.XlogHostManager;
import com.valdanor.pinduoduo.xlog_upload.XlogUpload;

import java.util.Map;

public class XlogUploadManager {
    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final XlogUploadManager INSTANCE = new XlogUploadManager();
    }

    public static XlogUploadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Application application) {
        Logger2.i("PDD.XlogUpdateManager", "init");
        // When ServiceEnv.getEnv() is 2 the setup id is 169 and the hosts are fixed. Any other
        // environment uses 132 and the hosts from XlogHostManager.
        XlogUpload.setup(application, ServiceEnv.getEnv() == 2 ? 169 : 132, new HostProvider() {
            @Override
            public String getFileHost() {
                // The environment is read on every call, not once at setup.
                if (ServiceEnv.getEnv() == 2) {
                    return "file.station.example";
                }
                return XlogHostManager.getInstance().getFileHost();
            }

            @Override
            public String getApmHost() {
                if (ServiceEnv.getEnv() == 2) {
                    return "apm.station.example";
                }
                return XlogHostManager.getInstance().getApmHost();
            }
        }).setLogPath(XlogUtil.getLogPath(application)).setAppVersion(AppBuildInfo.getVersionName()).setInfoProvider(new UploadInfoProvider() {
            @Override
            public Pair<String, String> getAuthHeader() {
                // The access token is read on each call, so a refreshed token is picked up without
                // calling init again.
                return new Pair<>("AccessToken", AppContext.getInstance().getAccountManager().getAccessToken());
            }

            @Override
            public long getCurrentTime() {
                return TimeStamp.getRealLocalTimeV2();
            }

            @Override
            public String getAppId() {
                return AppContext.getInstance().getAppId();
            }

            @Override
            public String getExtraInfo() {
                // No extra info is sent, the debug flag is always false, and convert returns its
                // input unchanged.
                return "";
            }

            @Override
            public boolean isDebug() {
                return false;
            }

            @Override
            public String getUserId() {
                return AppContext.getInstance().getAccountManager().getUserId();
            }

            @Override
            public String convert(String str) {
                return str;
            }
        }).init();
    }

    /**
     * One listener serves all uploads. It only logs, and onEnd ignores both result maps.
     */
    private final UploadListener uploadListener = new UploadListener() {

        @Override
        public void onEnd(boolean success, Map<String, String> resultMap, Map<String, String> extraMap) {
            PLog.i("PDD.XlogUpdateManager", "upload onEnd b=%s", success);
        }

        @Override
        public void onStart() {
            PLog.i("PDD.XlogUpdateManager", "upload onStart");
        }

        @Override
        public void onProgress(long current, long total) {
            PLog.i("PDD.XlogUpdateManager", "upload onProgress i=%s, i1=%s", current, total);
        }
    };

    public void upload(XlogUploadInfo xlogUploadInfo) {
        // A null info, such as an empty parse result, is logged and dropped.
        if (xlogUploadInfo == null) {
            PLog.e("PDD.XlogUpdateManager", "upload failed info is null");
            return;
        }
        // getUuid is called once. If the info has no uuid, the call makes a new random one, and
        // the request key and the uuid field share it.
        String uuid = xlogUploadInfo.getUuid();
        // Of the info fields, only the uuid and the date reach the request. The user id, timestamp
        // and levels set on it are not passed to this builder.
        XlogUpload.newUploadRequest(uuid)
                .builder()
                .setDate(xlogUploadInfo.getDate())
                .setUuid(uuid)
                .setWifiOnly(false)
                .setCallback(uploadListener)
                .upload();
    }
}
