/*
 * Builds paths for new JPEG images inside the NORMAL category picture directory. The directory is
 * created first, so a caller can write to the returned path at once.
 */
package com.valdanor.foundation.basekit.utils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.io.File;

public class ImageSearchFileUtils {

    public static String createImagePath() {
        String pathImage = getImageSearchDir() + File.separator;
        ensureDirExists(pathImage);
        // The file name is the current value of TimeStamp.getRealLocalTimeV2 plus ".jpg", giving
        // <dir>/<timestamp>.jpg. Two calls that read the same timestamp get the same path.
        String finalPath = pathImage + TimeStamp.getRealLocalTimeV2() + ".jpg";
        Logger.e("ImageSearchFileUtils", "final path =" + finalPath);

        return finalPath;
    }

    private static void ensureDirExists(String dir) {
        File file = new File(dir);
        if (!file.isDirectory() && file.mkdirs()) {
            Logger.i("ImageSearchFileUtils", "ensure the directory existence.");
        }
    }

    public static String getImageSearchDir() {
        String imageSearchDir = SafeUtils.getAbsolutePath(PictureDirUtils.getCategoryDir(RecordMode.NORMAL));
        File dir = new File(imageSearchDir);
        if (!SafeUtils.exists(dir)) {
            dir.mkdirs();
        }
        return imageSearchDir;
    }
}
