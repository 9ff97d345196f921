/*
 * Target that turns a loaded bitmap into a drawable and hands it to onDrawableReady. It builds a
 * nine-patch drawable when the bitmap carries a nine-patch chunk and a plain bitmap drawable
 * otherwise.
 */
package com.valdanor.pinduoduo.glide.target;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public abstract class BitmapTarget extends ImageTarget<Bitmap> {
    Resources resources;


    @Override
    public final void onResourceLoaded(Bitmap resource) {
        // Ordinary bitmaps fall to the plain BitmapDrawable branch; nine-patch bitmaps get an
        // empty padding Rect.
        byte[] chunk = resource.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
            onDrawableReady(new NinePatchDrawable(resources, resource, chunk, new Rect(), null));
        } else {
            onDrawableReady(new BitmapDrawable(resources, resource));
        }
    }

    public abstract void onDrawableReady(Drawable drawable);
}
