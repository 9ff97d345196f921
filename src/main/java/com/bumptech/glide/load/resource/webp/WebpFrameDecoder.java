/*
 * Wraps the bitmap an image object already holds into a pooled bitmap resource, without decoding
 * anything. It pairs that bitmap with a frame record built from the request's load id, the target
 * width and height, two values read from the image, and the tag "webp_a". The pool given at
 * construction goes into every resource it returns.
 */
package com.bumptech.glide.load.resource.webp;

import com.bumptech.glide.util.ImageUtils;

import android.graphics.Bitmap;

import com.bumptech.glide.i.a_2;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.load.engine.k;
import com.bumptech.glide.load.resource.bitmap.n;

class WebpFrameDecoder implements com.bumptech.glide.load.e<a_2, Bitmap> {

  private final com.bumptech.glide.load.engine.a.c bitmapPool;

  public WebpFrameDecoder(com.bumptech.glide.load.engine.a.c bitmapPool) {
    this.bitmapPool = bitmapPool;
  }

  @Override
  public k<Bitmap> a(a_2 webpImage, int width, int height,
      ImageLoadRecord loadRecord) {
    // 取出webp图像当前持有的Bitmap
    Bitmap bitmap = webpImage.l();
    // 用加载id、目标尺寸和图像尺寸生成该帧的信息
    n frameTransformation = com.bumptech.glide.h.k
        .a(ImageUtils.getRequestLoadId(loadRecord), bitmap, width, height,
            webpImage.g(), webpImage.h(), "webp_a");
    // 创建包含Bitmap对象的Resource对象
    return com.bumptech.glide.load.resource.bitmap.c.a(bitmap, bitmapPool, frameTransformation);
  }

  @Override
  public String a() {
    return "com.bumptech.glide.load.resource.webp.WebpFrameResourceDecoder";
  }

}
