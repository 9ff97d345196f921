/*
 * Helpers for xlog. They give the log directory under the app's files dir and build an
 * XlogUploadInfo from the current time, the account user id and the app id. run uploads a freshly
 * built info through XlogUploadManager, which works only after XlogUploadManager.init has run.
 */
package com.valdanor.startup.xlog;

import android.app.Application;

import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.router.ModuleService;

import java.io.File;
import java.util.UUID;

public class XlogUtil implements ModuleService, Runnable {
    /**
     * With a files dir of /d/files, getLogPath gives /d/files/xLog. XlogInitTask and
     * XlogUploadManager share this path, so the uploader finds the files the logger writes.
     */
    public static final String LOGPATH = File.separator + "xLog";
    public static String getLogPath(Application application) {
        return application.getFilesDir() + LOGPATH;
    }
    public static XlogUploadInfo generateUploadInfo() {
        XlogUploadInfo xlogUploadInfo = new XlogUploadInfo();
        xlogUploadInfo.setTimestamp(TimeStamp.getRealLocalTimeV2());
        // A uuid is always set here, so getUuid returns this value instead of generating one.
        xlogUploadInfo.setUuid(UUID.randomUUID().toString());
        xlogUploadInfo.setUserId(AppContext.getInstance().getAccountManager().getUserId());
        // The time is read a second time and formatted as yyyy-MM-dd. This date string is the only
        // time value that upload puts into the request.
        xlogUploadInfo.setDate(DateUtil.longToString(TimeStamp.getRealLocalTimeV2(), "yyyy-MM-dd"));
        xlogUploadInfo.setLog_level("2");
        xlogUploadInfo.setPddid(AppContext.getInstance().getAppId());
        return xlogUploadInfo;
    }

    @Override
    public void run() {
        XlogUploadManager.getInstance().upload(generateUploadInfo());
    }
}
