/*
 * Decodes a WebP stream into a result holding a drawable for the image. The stream is read whole
 * into memory, and a fresh image from the factory is initialised with those bytes, the application
 * context and a shared frame callback. Its frame count and first frame are then checked. If either
 * check fails, image.a() is called and null is returned. Otherwise the drawable gets the pool, the
 * first frame, the image, the byte length and the load id.
 */
package com.bumptech.glide.load.resource.webp;

import com.bumptech.glide.load.model.ImageLoadRecord;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.util.ImageUtils;
import com.bumptech.glide.load.resource.d_2;
import com.bumptech.glide.load.resource.webp.a_2;
import com.bumptech.glide.load.resource.webp.b_2;
import com.bumptech.glide.load.resource.webp.d;
import com.valdanor.core.log.Logger2;

import java.io.IOException;
import java.io.InputStream;

// 解码webp输入流，返回包装了webp图片信息以及Drawable的结果。
public class WebpResourceDecoder implements com.bumptech.glide.load.e<InputStream, b_2> {

  // 当前的上下文，即Application
  private final Context appContext;
  // bitmap池，用于存放Bitmap对象
  private final com.bumptech.glide.load.engine.a.c bitmapPool;
  // 基于 bitmapPool 创建，解码webp图像时使用
  private final a_2 frameCallback;

  public WebpResourceDecoder(Context context, com.bumptech.glide.load.engine.a.c bitmapPool) {
    // Only the application context is kept, so the decoder never holds on to a shorter-lived one.
    this.appContext = context.getApplicationContext();
    this.bitmapPool = bitmapPool;
    // Created once from the pool and passed to every image this decoder initialises.
    this.frameCallback = new a_2(this.bitmapPool);
  }

  @Override
  public d a(InputStream source, int width, int height, ImageLoadRecord loadRecord) throws IOException {
    // 获取一个webp图像对象
    com.bumptech.glide.i.a_2 image = com.bumptech.glide.i.b_2.a();
    // A null image ends the call before the stream is read, so the stream is left unconsumed.
    if (image == null) {
      // Defense
      return null;
    }
    // 将输入流source转成byte数组
    byte[] data = ImageUtils.readStream(source);
    // 用数据初始化webp图像
    image.a(appContext, data, frameCallback);
    // 判断帧数是否正常
    if (image.c() <= 0) {
      Logger2.d("Image.WebpResourceDecoder", "getFrameCount() returned <= 0, loadId:%d",
          ImageUtils.getRequestLoadId(loadRecord));
      image.a();
      return null;
    }
    // 解码首帧
    Bitmap first = image.f();
    if (first == null) {
      Logger2.d("Image.WebpResourceDecoder", "decodeFirstFrame() returned null, loadId:%d",
          ImageUtils.getRequestLoadId(loadRecord));
      image.a();
      return null;
    }
    // Bitmap资源池
    d_2<Bitmap> resourcePools = d_2.a();
    // 创建webp的Drawable对象，并包装到解码结果中
    b_2 webpDrawable = new b_2(appContext, bitmapPool, resourcePools,
        width, height, data.length, first, image, ImageUtils.getRequestLoadId(loadRecord));
    d result = new d(webpDrawable, width, height, image.c());
    return result;
  }

  @Override
  public String a() {
    return "com.bumptech.glide.load.resource.webp.WebpResourceDecoder";
  }
}
