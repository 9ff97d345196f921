/*
 * Reports, at most once per configured gap, how much disk space each dynamic library directory
 * uses. The last upload time is kept in a multi-process MMKV store. The gap check and timestamp
 * update run on the calling thread, while sizing and one report per library run later on the
 * shared Tool handler. The first call only stores the timestamp, so the earliest report comes one
 * full gap later.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.ProcessMode;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 动态so磁盘占用量上报
 */
public class DynamicSoUploadTask implements IDynamicSoUploadTask {
    public static final long PMMSoGroupId = 70054L;
    public static final String TAG = "Pdd.DynamicSoUploadTask";

    @Override
    public void uploadDynamicSoStorage(Context context) {
        MmkvSharedPreferences sharedPreferences = new MmkvFactory.MmkvBuilder(ConfigType.HX, "dynamic_so_ts").enableNamespace().setProcessMode(ProcessMode.multiProcess).build();

        // 0 means no timestamp has been stored yet.
        long lastTime = sharedPreferences.getLong("dynamic_so_last_upload_time", 0);
        long curTime = TimeStamp.getRealLocalTimeV2();
        Logger2.info(TAG, "current time is: %s, last upload time is: %s", curTime, lastTime);
        if (lastTime == 0) {
            sharedPreferences.putLong("dynamic_so_last_upload_time", curTime);
            return;
        }
        // 未超过上报间隔，则无需上报
        if (curTime - lastTime < NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("report.dynamic_so_storage_upload_time_gap", "86400000"))) {
            return;
        }
        // The timestamp advances before any work is posted, so an empty directory list or a later
        // failure still waits a full gap before the next attempt.
        sharedPreferences.putLong("dynamic_so_last_upload_time", curTime);
        final String[] dirNames = DynamicSOTask.getSoDirNames();
        if (dirNames.length == 0) {
            Logger2.info(TAG, "dynamic so files not exist");
            return;
        }
        HandlerBuilder.shareHandler(ThreadBiz.Tool).post("DynamicSoUploadTask#uploadDynamicSoStorage", () -> {
            String pmmDir = PddSoLoader.getSoDirPath();
            for (String dirName : dirNames) {
                File fileDir = new File(pmmDir, dirName);
                // Plain files are skipped; only directories that map to a non-empty library name
                // are reported.
                if (fileDir.isFile()) continue;
                String soName = DynamicSOTask.getSoNameFromDir(dirName);
                if (TextUtils.isEmpty(soName)) continue;
                Map<String, String> tags = new HashMap<>();
                SafeCollections.put((Map) tags, "dynamic_so_name", soName);
                SafeCollections.put((Map) tags, "internal_version", AppBuildConfig.buildCode);
                Map<String, Long> longFields = new HashMap<>();
                // 换算为KB
                SafeCollections.put((Map) longFields, "dynamic_so_size", (long) (getFileSize(fileDir) * 1.0 / 1024d));
                CustomReportParams reportParams = new CustomReportParams.Builder()
                        .setId(PMMSoGroupId)
                        .setTags(tags)
                        .setLongFields(longFields)
                        .build();
                EventTracker.getReporter().report(reportParams);
            }

        });
    }

    /**
     * Adds the entry's own length() to, for directories, the size of every descendant found
     * recursively. A directory's own length() is whatever the file system reports. Returns 0 for
     * an entry that does not exist, and logs each path visited.
     */
    private long getFileSize(File file) {
        if (!SafeCollections.exists(file)) return 0;
        long size = file.length();
        if (!file.isFile()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    size += getFileSize(f);
                }
            }
        }
        Logger2.info(TAG, "getFileSize.path:%s,size:%s", file.getAbsolutePath(), size);
        return size;
    }
}
