/*
 * Fills the encoder slot for the WebP drawable type without writing anything. The constructor
 * ignores the pool, and encoding always returns false and leaves the stream untouched.
 */
package com.bumptech.glide.load.resource.webp;

import com.bumptech.glide.load.engine.k;
import com.bumptech.glide.load.resource.webp.b_2;

import java.io.OutputStream;

public class WebpResourceEncoder implements com.bumptech.glide.load.f<b_2> {

  public WebpResourceEncoder(com.bumptech.glide.load.engine.a.c bitmapPool) {
  }

  @Override
  public boolean a(k<b_2> resource, OutputStream os) {
    // webp资源不做编码
    return false;
  }

  @Override
  public String a() {
    return "com.bumptech.glide.load.resource.webp.WebpResourceEncoder";
  }
}
