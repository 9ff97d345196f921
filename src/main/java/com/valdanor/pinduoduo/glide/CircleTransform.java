/*
 * Crops an image into a circle for Glide, with an optional ring of a given width and color. The
 * source is scaled through a shader matrix so it covers the requested size. A square bitmap is
 * taken from the pool or created, and the circle is painted with that shader. getId lets Glide
 * tell results with different border settings apart.
 */
package com.valdanor.pinduoduo.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleTransform extends BitmapTransformation {
    /**
     * Stroke width in pixels; zero or less draws no ring, and the picture fills the whole square.
     */
    private float borderWidth = 0;
    private final int borderColor;

    /**
     * 自定义圆形头像;
     *
     * @param context     上下文
     * @param borderWidth 边框
     * @param borderColor 边框颜色
     */
    public CircleTransform(Context context, float borderWidth, int borderColor) {
        super(context);
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return createCircleBitmap(pool, toTransform, outWidth, outHeight);
    }

    private Bitmap createCircleBitmap(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        if (source == null) return null;
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        // The larger ratio is used so the image covers both requested sides: a 200x100 source
        // asked for 100x100 gives max(0.5, 1.0) = 1.0.
        float scale = Math.max((float) outWidth / width, (float) outHeight / height);
        matrix.setScale(scale, scale);
        // The square side is the shorter scaled side, here 100. The shader matrix only scales, so
        // the image is anchored top-left and extra width falls off the right.
        int scaled = Math.min((int) (width * scale), (int) (height * scale));
        // Offset serves as both radius and centre: with side 100 and border 4 it is 48, the ring
        // is centred at 50 and its 4-wide stroke spans radius 46 to 50, and the picture has radius
        // 46.
        float offset = (scaled - borderWidth) / 2;
        // The output is always drawn into ARGB_8888, so the area outside the circle stays transparent.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap output = pool.get(scaled, scaled, config);
        if (output == null) {
            output = Bitmap.createBitmap(scaled, scaled, config);
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        //抗锯齿
        paint.setShader(shader);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        if (borderWidth > 0) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setAntiAlias(true);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
            //绘制边框
            canvas.drawCircle(offset + borderWidth / 2, offset + borderWidth / 2, offset, border);
            //绘制圆形图片
            canvas.drawCircle(offset + borderWidth / 2, offset + borderWidth / 2, (offset - borderWidth / 2), paint);
        } else {
            canvas.drawCircle(offset, offset, offset, paint);
        }
        return output;
    }

    @Override
    public String getId() {
        // The exact width is part of the id, so widths of 1.8 and 2.2 give different ids.
        return "CircleTransform()" + borderWidth + borderColor;
    }
}
