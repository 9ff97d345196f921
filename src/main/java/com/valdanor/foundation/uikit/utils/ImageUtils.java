package com.valdanor.foundation.uikit.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.util.IoUtils;
import com.tencent.mars.xlog.PLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Some image tool for Android.
 */
public class ImageUtils {

    /**
     * Compresses the bitmap to JPEG bytes at full quality.
     *
     * @return the bytes, or null if the bitmap is not usable
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        // Recycled bitmaps also give null, since compressing a recycled bitmap throws.
        if (!isValid(bitmap)) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail but gives the largest output. The input bitmap is not
        // recycled here.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Check whether the image usable
     */
    public static boolean isValid(Bitmap bitmap) {
        return null != bitmap && !bitmap.isRecycled();
    }

    /**
     * Save the picture to local path
     *
     * @param filePath  Save to local path
     * @param imageData Bitmap Data
     * @return false if writing failed with an IOException, true otherwise
     */
    public static boolean saveToFile(String filePath, byte[] imageData) {
        // An empty path writes nothing but still returns true. Only an IOException makes the
        // result false.
        boolean flag = true;
        FileOutputStream outputStream = null;
        try {
            if (TextUtils.isEmpty(filePath)) {
                PLog.i("ImageUtils", "The file path where to save the file is empty.");
            } else {
                outputStream = new FileOutputStream(filePath);
                outputStream.write(imageData);
                outputStream.flush();
            }
        } catch (IOException e) {
            PLog.e("ImageUtils", Log.getStackTraceString(e) + "\n\t with the filePath: " + filePath);
            flag = false;
        } finally {
            // Runs on every path, including when the stream was never opened.
            IoUtils.closeQuietly(outputStream);
        }
        return flag;
    }
}
