/*
 * Compresses an image file into a byte array using settings from remote configuration, falling
 * back to built-in JSON. The parsed config and the application context go to a fresh
 * ImageCompressProcessor, and its failure flag decides whether its bytes are returned. An empty
 * path, a processor failure or any Throwable each yield an empty array, never null.
 */
package com.valdanor.foundation.uikit.utils.compress;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;

/**
 * 按远程配置把图片文件压缩为字节数组
 */
public class CompressPictureUtils {

    private static final String TAG = "CompressPictureUtils";

    /**
     * Returns the configured JSON under the image_compress key, or the default text when none is
     * set; the default turns on force_compress, so oversized second-pass output is kept.
     */
    private static String getConfigJson() {
        String defaultJson = "{\n" +
                "            \"business_id\": \"station\",\n" +
                "            \"is_keep_exif\": false,\n" +
                "            \"compress_quality\": 90,\n" +
                "            \"sub_compress_quality\": 75,\n" +
                "            \"limit_resolution\": 1920,\n" +
                "            \"sub_limit_resolution\": 1280,\n" +
                "            \"limit_file_length\": 154857,\n" +
                "            \"is_match_limit_resolution\": false,\n" +
                "            \"allow_size_over\": false,\n" +
                "            \"force_compress\": true,\n" +
                "            \"compress_format\": 0,\n" +
                "            \"sample_policy\": 1\n" +
                "        }";
        return ConfigServiceProxy.getInstance().getConfiguration(
                "deliver_compress.image_compress",
                defaultJson);
    }

    public static byte[] compressToBytes(String compressPath) {
        try {
            if (TextUtils.isEmpty(compressPath)) {
                return new byte[]{};
            }
            ImageCompressConfig imageCompressConfig =
                    JSONFormatUtils.fromJson(getConfigJson(), ImageCompressConfig.class);
            // A null parse falls back to the class's field defaults, which differ from the JSON
            // above: quality 75 instead of 90, for example.
            if (imageCompressConfig == null) {
                imageCompressConfig = new ImageCompressConfig();
            }
            ImageCompressProcessor imageCompressProcessor = new ImageCompressProcessor(PddActivityThread.getApplication(), imageCompressConfig);
            byte[] bytes = imageCompressProcessor.compress(compressPath);
            PLog.i(TAG, "processImage.compress length:" + (bytes != null ? bytes.length : 0));
            if (imageCompressProcessor.isFailed()) {
                PLog.i(TAG, "processImage.compress is error, error msg:" + imageCompressProcessor.getErrorMessage());
                bytes = new byte[]{};
            }
            return bytes;
        } catch (Throwable t) {
            PLog.e(TAG, "Throwable:" + t);
            PmmReportUtil.reportUpgradeEvent("compress_oom", Log.getStackTraceString(t),
                    new HashMap<String, String>(), new HashMap<String, String>(), null, null);
        }
        return new byte[]{};
    }
}
