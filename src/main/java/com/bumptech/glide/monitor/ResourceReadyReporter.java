package com.bumptech.glide.monitor;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide2;
import com.valdanor.core.log.Logger2;

import java.util.HashMap;
import java.util.Map;

public class ResourceReadyReporter {

  /**
   * The failure is logged and reported first. If Glide2.getInstance().isRethrowClassCastException() is true, the exception is then
   * rethrown. Otherwise the bitmap is taken from the two handled resource types, and null is
   * returned for any other.
   */
  public static <T> Bitmap reportClassCastException(String tag, T resource, ClassCastException e) {
    String stack = Log.getStackTraceString(e);
    Logger2.e(tag, "onResourceReady e:" + stack);
    Map<String, String> loadInfo = new HashMap<>();
    loadInfo.put("classCastE", e.toString());
    loadInfo.put("stack", stack);
    MonitorHub.getInstance().notifyLoadInfo(loadInfo);

    if (Glide2.getInstance().isRethrowClassCastException()) {
      throw e;
    }
    Bitmap bitmap = null;
    if (resource instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) {
      bitmap = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource).getBitmap();
    } else if (resource instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
      bitmap = ((com.bumptech.glide.load.resource.gif.GifDrawable) resource).getFirstFrame();
    }
    return bitmap;
  }

  public static void reportOtherException(String tag, String from, Exception e) {
    Logger2.e(tag, "onResourceReady from:%s, e:%s", from, e.toString());
    Map<String, String> loadInfo = new HashMap<>();
    loadInfo.put("otherE", e.toString());
    loadInfo.put("from", from);
    // Unlike class-cast failures, these go through notifyRequestInfo, not notifyLoadInfo.
    MonitorHub.getInstance().notifyRequestInfo(loadInfo);
  }

}
