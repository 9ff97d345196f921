/*
 * Lets the loading pipeline treat an in-memory image as its own source. The loader wraps the given
 * image in a fetcher whose fetch returns that same object, so nothing is read or copied. The two
 * no-argument hooks do nothing, and the fetcher holds no other state.
 */
package com.bumptech.glide.load.resource.webp;

import com.bumptech.glide.i.a_2;
import com.bumptech.glide.k;
import com.bumptech.glide.load.a.c;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.load.model.i;

/**
 * 将一个webp图像包装成数据获取对象，获取到的数据就是该webp图像本身。
 */
class WebpFrameModelLoader implements i<a_2, a_2> {

  @Override
  public c<a_2> a(a_2 model, int width, int height) {
    return new WebpFrameFetcher(model);
  }

  private static class WebpFrameFetcher implements c<a_2> {

    private final a_2 image;

    public WebpFrameFetcher(a_2 image) {
      this.image = image;
    }

    @Override
    public a_2 a(k priority, ImageLoadRecord loadRecord) {
      return image;
    }

    @Override
    public a_2 a(k priority, ImageLoadRecord loadRecord, String modelKey) {
      return null;
    }

    @Override
    public void a() {
      // Do nothing.
    }

    @Override
    public String b() {
      // String.valueOf turns the value of image.k() into text, and gives "null" for a null
      // reference.
      return String.valueOf(image.k());
    }

    @Override
    public void c() {
      // Do nothing.
    }
  }

}
