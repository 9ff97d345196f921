/*
 * Relays monitoring events from the loading code to one GlideMonitor and to a PdicMonitor. Each
 * notify or report method first checks that a listener is set and drops the event if none is. The
 * video header and URL error paths also pack their arguments into a new map. hasListener() lets
 * callers such as FrameStats skip their own work early. A static flag remembers unrecoverable pdic
 * errors for the rest of the process.
 */
package com.bumptech.glide.monitor;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.request.target.Target;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.pdic.PdicError;

import java.util.HashMap;
import java.util.Map;

/**
 * 如果类型实现存在线程安全，需要注意加锁
 */
public class MonitorHub {

  /**
   * Only one listener is held. setListener replaces it, and setting null silences every notify
   * method.
   */
  private GlideMonitor listener;
  /**
   * Static, so it belongs to the process rather than to the instance; nothing in this class sets
   * it back to false.
   */
  private static boolean pdicBroken;
  private PdicMonitor pdicMonitor;

  /**
   * The JVM builds INSTANCE when this holder is first used, which is the first getInstance() call,
   * and class initialisation makes that happen once.
   */
  private static class InstanceHolder {

    static final MonitorHub INSTANCE = new MonitorHub();
  }

  private MonitorHub() {
  }

  public void setListener(GlideMonitor glideMonitor) {
    this.listener = glideMonitor;
  }

  /**
   * Copies the holder's instance into the static field on first use; even if two threads both see
   * null, they store the same object.
   */
  public static MonitorHub getInstance() {
    if (instance == null) {
      instance = InstanceHolder.INSTANCE;
    }
    return instance;
  }

  public void notifyVideoHeader(String videoHeader) {
    if(listener != null){
      Logger2.i("Image.InnerMonitor","onDecodeVideo videoHeader:%s", videoHeader);
      // Capacity 2 is enough for the one entry added.
      Map<String,String> videoInfo = new HashMap<>(2);
      videoInfo.put("videoHeader", videoHeader);
      listener.onDecodeVideo(videoInfo);
    }
  }

  public void notifyLoadStart(ImageLoadRecord loadRecord){
    if(listener != null){
      listener.onLoadStart(loadRecord);
    }
  }

  public void notifyFrameStats(FrameStats frameStats){
    if(listener != null){
      listener.onFrameStats(frameStats);
    }
  }

  public void notifyDecodeFailure(long loadId, String info){
    if(listener != null){
      listener.onDecodeFailure(loadId, info);
    }
  }

  public void notifyFinishInfo(Map<String, String> finishInfo){
    if(listener != null){
      listener.onFinishInfo(finishInfo);
    }
  }

  public void notifyResourceReady(Target target, boolean isCloseLoading, ImageLoadRecord loadRecord){
    if(listener != null){
      listener.onResourceReady(target, isCloseLoading, loadRecord);
    }
  }

  public void notifyTargetException(Exception e, Target target, ImageLoadRecord loadRecord){
    if(listener != null){
      listener.onTargetException(e, target, loadRecord);
    }
  }

  public void notifyLoadEnd(ImageLoadRecord loadRecord){
    if(listener != null){
      listener.onLoadEnd(loadRecord);
    }
  }

  public void notifyLoadException(Exception e, ImageLoadRecord loadRecord){
    if(listener != null){
      listener.onLoadException(e, loadRecord);
    }
  }

  public void notifyLoadCancel(ImageLoadRecord imageLoadRecord){
    if(listener != null){
      listener.onLoadCancel(imageLoadRecord);
    }
  }

  public void notifyBitmapReady(Bitmap bitmap,int sampleSize,int inSampled){
    if(listener != null){
      listener.onBitmapReady(bitmap,sampleSize,inSampled);
    }
  }

  public void notifyLoadInfo(Map<String, String> loadInfo){
    if(listener != null){
      listener.onLoadInfo(loadInfo);
    }
  }

  public void notifyLoadInfoWithKey(Map<String, String> loadInfo,String extraStr){
    if(listener != null){
      listener.onLoadInfoWithKey(loadInfo,extraStr);
    }
  }

  public void reportUrlError(String url, Throwable throwable, String loadId){
    if(listener != null){
      // A new map is made on each call. A null throwable is stored as the text "null", so the
      // stack key is always present.
      Map<String,String> urlJson = new HashMap<>();
      urlJson.put("url", url);
      urlJson.put("stack", throwable != null ? throwable.toString() : "null");
      listener.onGlideException(urlJson, loadId);
    }
  }

  public void notifyLoadSize(ImageLoadRecord imageLoadRecord,int dw,int dh){
    if(listener != null){
      listener.onLoadSize(imageLoadRecord,dw,dh);
    }
  }


  public void notifyLoadEndSize(ImageLoadRecord imageLoadRecord,int targetSourceWidth,int targetSourceHeight){
    if(listener != null){
      listener.onLoadEndSize(imageLoadRecord,targetSourceWidth,targetSourceHeight);
    }
  }

  public void notifyExtraInfo(Map<String, String> extraInfo){
    if(listener != null){
      listener.onExtraInfo(extraInfo);
    }
  }

  public void notifyRequestInfo(Map<String, String> requestInfo){
    if(listener != null){
      listener.onRequestInfo(requestInfo);
    }
  }


  public boolean hasListener() {
    return listener != null;
  }

  private static MonitorHub instance = null;


  // 传递pdic库错误事件
  public void forwardPdicFailure(long loadId, String failedMessage) {
    // Without a PdicMonitor, both forward methods drop the event silently.
    if (pdicMonitor != null) {
      pdicMonitor.onPdicFailure(loadId, failedMessage);
    }
  }

  // 传递pdic库的事件
  public void forwardPdicEvent(long loadId, String eventMessage) {
    if (pdicMonitor != null) {
      pdicMonitor.onPdicEvent(loadId, eventMessage);
    }
  }

  public void checkUnrecoverableError(long loadId, String failedMessage, int errorCode) {
    // Only UNSATISFIED_LINK_ERROR and IPDIC_DECODER_INIT_ERROR set the flag; any other code is
    // neither recorded nor logged.
    if (errorCode == PdicError.UNSATISFIED_LINK_ERROR.getCode()
        || errorCode == PdicError.IPDIC_DECODER_INIT_ERROR.getCode()) {
      pdicBroken = true;
      Logger2.e("Image.InnerMonitor", "PdicDecoder has occur unrecoverable error, loadId:%d, "
          + "errorCode:%d, failedMessage:%s", loadId, errorCode, failedMessage);
    }
  }

  // pdic的so加载或者so环境初始化出现错误时为true
  public boolean isPdicBroken() {
    // Reads the static flag, so every caller sees the same answer once any load has hit one of
    // those two codes.
    return pdicBroken;
  }

}
