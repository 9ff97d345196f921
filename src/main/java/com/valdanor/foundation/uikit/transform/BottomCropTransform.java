/*
 * A Glide bitmap transformation that scales an image to cover the requested size and crops the
 * overflow. It centers horizontally when the image is too wide and keeps the bottom edge when it
 * is too tall. transform borrows a bitmap of the target size from the pool, draws into it through
 * cropToSize, and gives the borrowed bitmap back when cropToSize did not use it.
 */
package com.valdanor.foundation.uikit.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class BottomCropTransform extends BitmapTransformation {

    public BottomCropTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // getConfig can return null, so ARGB_8888 is used to give the pool lookup a concrete
        // config.
        Bitmap.Config safeConfig = toTransform.getConfig() != null
                ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap toReuse = pool.get(outWidth, outHeight, safeConfig);

        Bitmap transformed = cropToSize(toReuse, toTransform, outWidth, outHeight);

        // cropToSize returns the source itself when it already has the target size, and null for a
        // null source; the unused borrowed bitmap then goes back to the pool, or is recycled if
        // the pool refuses it.
        if (toReuse != null && toReuse != transformed && !pool.put(toReuse)) {
            toReuse.recycle();
        }
        return transformed;
    }

    @Override
    public String getId() {
        // Glide uses this id as part of the cache key, so it must differ from other
        // transformations' ids.
        return "BottomCrop.com.xunmeng.foundation.basekit.slider";
    }

    /**
     * Scales the bitmap to fill the target size; wider images are centered horizontally,
     * taller images keep their bottom edge.
     */
    public static Bitmap cropToSize(Bitmap toReuse, Bitmap toCrop, int width, int height) {
        if (toCrop == null) {
            return null;
        } else if (toCrop.getWidth() == width && toCrop.getHeight() == height) {
            return toCrop;
        }
        Matrix m = new Matrix();
        float scale;
        float dx = 0;
        float dy = 0;
        // Compares aspect ratios by cross-multiplying, without division; this is true when the
        // source is relatively wider than the target.
        if (toCrop.getWidth() * height > width * toCrop.getHeight()) {
            scale = (float) height / (float) toCrop.getHeight();
            float scaledWidth = toCrop.getWidth() * scale;
            // Example: 400x100 into 100x100 scales by 1 to a width of 400, so dx is -150 and 150
            // px are trimmed from each side.
            dx = (width - scaledWidth) * 0.5f;
        } else {
            scale = (float) width / (float) toCrop.getWidth();
            float scaledHeight = toCrop.getHeight() * scale;
            // Example: 100x300 into 100x100 scales by 1 to a height of 300, so dy is -200: the top
            // 200 px are cut and the bottom stays.
            dy = (height - scaledHeight) * 1.f;
        }
        m.setScale(scale, scale);
        // Offsets are snapped to whole pixels by adding 0.5 and casting to int, which truncates
        // toward zero.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        if (toReuse == null) {
            toReuse = Bitmap.createBitmap(width, height, configOf(toCrop));
        }

        TransformationUtils.setAlpha(toCrop, toReuse);
        Canvas canvas = new Canvas(toReuse);
        // FILTER_BITMAP_FLAG smooths the scaled pixels, and DITHER_FLAG dithers when colours are
        // reduced.
        Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toCrop, m, paint);
        return toReuse;
    }

    private static Bitmap.Config configOf(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }
}
