/*
 * Keeps a local copy of the upgrade dialog picture. The URL and MD5 come from the remote
 * configuration key "upgrade.upgrade_picture", parsed as JSON, with a built-in default when that
 * key is empty, unparsable or parses to null. If the file at the stored path already matches the
 * MD5, no download happens. Otherwise the picture is downloaded into the app's files directory,
 * and the path is stored in UpgradeConfig only after the MD5 check passes. Every download attempt
 * is reported through EventReporter as success or failure.
 */
package com.valdanor.app_upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.upgrade.log.Logger;
import com.valdanor.pinduoduo.upgrade.util.EventReporter;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 弹窗图片下载管理器
 */
public class PictureDownloader {
    public static void downloadPicture(Context context) {
        Logger2.i("Upgrade.DownLoadPictureManager", "downloadPicture");
        PictureConfig config = readUpgradePictureConfig();
        String path = UpgradeConfig.getInstance().getUpgradePicturePath();
        // An empty stored path means no verified picture exists yet, so the download proceeds.
        if (!TextUtils.isEmpty(path)) {
            if (SafeCollections.safeEquals(config.md5, FileMd5Util.md5(new File(path)))) {
                Logger2.i("Upgrade.DownLoadPictureManager", "had download");
                return;
            }
        }
        final File file;
        try {
            // The file name is fixed, so each download overwrites the previous copy.
            String filePathName = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/upgrade_picture.png";
            file = new File(filePathName);
        } catch (Exception e) {
            Logger2.i("Upgrade.DownLoadPictureManager", "createFile failed");
            return;
        }

        QuickCall.ofBusiness(config.url)
                .build()
                .download(file, new QuickCall.DownloadCallback() {
                    @Override
                    public void onProgressChanged(long current, long total) {
                        /*do nothing*/
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Map<String, String> map = new HashMap<>();
                        SafeCollections.safePut(map, "event", "downloadPicture");
                        SafeCollections.safePut(map, "result", "failed");
                        EventReporter.report(10295L, null, map, null, null);
                    }

                    // "success" is reported before the MD5 check, so a successful report can come
                    // with a file whose path is never stored.
                    @Override
                    public void onSuccess(File file) {
                        Map<String, String> map = new HashMap<>();
                        SafeCollections.safePut(map, "event", "downloadPicture");
                        SafeCollections.safePut(map, "result", "success");
                        EventReporter.report(10295L, null, map, null, null);

                        if (SafeCollections.safeEquals(config.md5, FileMd5Util.md5(file)))
                            UpgradeConfig.getInstance().setUpgradePicturePath(file.getAbsolutePath());
                    }
                });
    }

    private static PictureConfig readUpgradePictureConfig() {
        // Returns the default config in three cases: an empty value, a JSON parse error, or a
        // parse result of null.
        String upgradePictureConfig = Configuration.getInstance().getConfiguration("upgrade.upgrade_picture", "");
        if (!TextUtils.isEmpty(upgradePictureConfig)) {
            Logger.i("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] upgradePictureConfig:" + upgradePictureConfig);
            PictureConfig upgradePictureConfig2_0;
            try {
                // The anonymous TypeToken subclass captures PictureConfig as a runtime Type for
                // Gson.
                TypeToken<PictureConfig> type = new TypeToken<PictureConfig>() {
                };
                Gson infoGson = Foundation.instance().resourceSupplier().safeGson().get();
                upgradePictureConfig2_0 = infoGson.fromJson(upgradePictureConfig, type.getType());
            } catch (Exception e) {
                Logger.i("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] 解析Json异常 upgradePictureConfig:" + upgradePictureConfig);
                return new PictureConfig("https://static.cdn.example/upgrade-picture.png", "047D00CE52551DCEDC5F847B0665E022");
            }
            if (upgradePictureConfig2_0 != null) {
                return upgradePictureConfig2_0;
            }
        } else {
            Logger.i("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] null.");
        }
        return new PictureConfig("https://static.cdn.example/upgrade-picture.png", "047D00CE52551DCEDC5F847B0665E022");
    }

    /**
     * Gson fills url and md5 by reflection from the configuration JSON. The constructor is used
     * only for the default.
     */
    private static class PictureConfig implements Serializable {
        public final String url;
        public final String md5;

        public PictureConfig(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }
    }
}
