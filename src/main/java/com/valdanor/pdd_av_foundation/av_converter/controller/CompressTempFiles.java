/*
 * Builds a path for a compression temp file in a video_compress_temp folder under the LIVE storage
 * files directory, creating that folder if it is absent; the file itself is not created.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;

public class CompressTempFiles {
    public static String createTempFilePath(Context context, String ext) {
        String AUDIO_TEMP_PREFIX = "audio_";
        // ext is appended verbatim, so ".aac" yields audio_<millis>.aac, and two calls in the same
        // millisecond with the same ext get the same name.
        String fileName =  AUDIO_TEMP_PREFIX + System.currentTimeMillis() + ext;
        File tempDir = new File(StorageUtils.getFilesDir(context, StorageType.LIVE) + File.separator + "video_compress_temp");
        if (!SafeCollections.exists(tempDir)) {
            tempDir.mkdirs();
        }

        return tempDir + File.separator + fileName;
    }
}
