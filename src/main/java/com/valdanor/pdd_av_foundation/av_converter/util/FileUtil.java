/*
 * Static media helpers with no shared state: one writes a bitmap's raw pixels to a file, one asks
 * whether the default display supports HDR, and one calls a file HDR when its first video track
 * reports the BT.2020 color standard.
 */
package com.valdanor.pdd_av_foundation.av_converter.util;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileUtil {

  private static final String TAG = "FileUtil";

  /**
   * A null bitmap gives an empty string; otherwise the absolute path of dir/path is returned even
   * if the write threw, because the IOException is only printed.
   */
  public static String saveBitmap2File(Bitmap bitmap , String dir, String path) {
    if(bitmap == null) {
      return "";
    }

    File picPath = new File(dir);
    if(!SafeCollections.exists(picPath)) {
      // mkdir makes only the last path element, so if the parent of dir is missing the stream open
      // throws.
      picPath.mkdir();
    }
    File file = new File(picPath, path);

    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      // The file gets only the raw pixels, sized by getByteCount, with no header, so width, height
      // and config must be known to read it back.
      ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
      bitmap.copyPixelsToBuffer(byteBuffer);
      outputStream.write(byteBuffer.array());
      outputStream.flush();
      outputStream.close();
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
    return file.getAbsolutePath();
  }

  public static boolean isHdrSupported() {
    boolean hdrSupported = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager windowManager = (WindowManager)SensitiveApiGuard.getSystemService(NewBaseApplication.getContext(), "window");
      hdrSupported = windowManager.getDefaultDisplay().isHdr();
    }
    return hdrSupported;
  }


  public static boolean isHdr(String path) {
    boolean isHdr = false;
    MediaExtractor extractor = new MediaExtractor();
    try {
      // An unreadable path logs the error, releases the extractor and returns false.
      extractor.setDataSource(path);
    } catch (IOException e) {
      Logger2.e(TAG,"extractor IOException: " + Log.getStackTraceString(e));
      extractor.release();
      return isHdr;
    }

    try {
      // Stops at the first track whose MIME starts with video/, so later video tracks never count;
      // that track is HDR only if its color standard is BT.2020, and its transfer function is
      // never checked.
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (TextUtils.isEmpty(mime)) {
          continue;
        }
        if (mime.startsWith("video/")) {
          if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
            int bd = format.getInteger(MediaFormat.KEY_COLOR_STANDARD);
            isHdr = bd == MediaFormat.COLOR_STANDARD_BT2020;
          }
          break;
        }
      }
      extractor.release();
    } catch (Exception e) {
      e.printStackTrace();
      extractor.release();
    }
    return isHdr;
  }
}
