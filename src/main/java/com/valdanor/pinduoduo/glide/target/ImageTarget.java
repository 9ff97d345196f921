package com.valdanor.pinduoduo.glide.target;

import com.bumptech.glide.load.model.ImageLoadRecord;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.j;
import com.bumptech.glide.monitor.g;
import com.bumptech.glide.request.a.e;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.i;

/**
 * Target with a fixed requested size. When a load key is set it reports outcomes to the monitor,
 * and it sends results to onResourceLoaded and onPlaceholderFailed.
 */
public class ImageTarget<T> implements Target<T> {


    private com.bumptech.glide.request.c request;
    private ImageLoadRecord loadKey;
    private final int width;
    private final int height;
    private Drawable placeholder;


    /**
     * Integer.MIN_VALUE for both sides is passed unchanged to the size callback.
     */
    public ImageTarget() {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE, "");
    }

    /**
     * @param placeholder 废弃参数
     */
    @Deprecated
    public ImageTarget(int width, int height, java.lang.String placeholder) {
        this.width = width;
        this.height = height;
    }

    public void setLoadKey(ImageLoadRecord loadKey) {
        this.loadKey = loadKey;
    }

    /**
     * The placeholder is kept so that a later failure in onResourceLoaded can be reported with it.
     */
    @Override
    public void onLoadStarted(Drawable placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Final so the monitor report always comes before the subclass callback.
     */
    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        if (null != loadKey) {
            com.bumptech.glide.monitor.c.a().a(e, this, loadKey);
        }
        onPlaceholderFailed(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        //空实现
    }

    /**
     * Final, and exceptions from onResourceLoaded never escape. A ClassCastException leads to one
     * retry through fallbackToBitmap, and any other exception is logged.
     */
    @Override
    public final void onResourceReady(T resource, e<? super T> transition) {
        if (null != loadKey) {
            com.bumptech.glide.monitor.c.a().a(this, false, loadKey);
        }
        try {
            onResourceLoaded(resource);
        } catch (ClassCastException cast) {
            fallbackToBitmap(resource, cast);
        } catch (Exception e) {
            logFailure("onResourceReady", e);
        }
    }

    /**
     * If a Bitmap can be obtained, it retries once with the bitmap wrapped. A second failure is
     * only logged, and a null bitmap ends the call without any callback.
     */
    private void fallbackToBitmap(T resource, ClassCastException cast) {
        Bitmap bitmap = g.a("Image.EmptyTarget", resource, cast);
        if (null != bitmap) {
            try {
                //noinspection ResultOfMethodCallIgnored,unchecked
                onResourceLoaded((T) new j(null, bitmap));
            } catch (Exception ee) {
                logFailure("catchClassCastException", ee);
            }
        }
    }

    /**
     * onPlaceholderFailed runs only if onLoadStarted supplied a placeholder.
     */
    private void logFailure(java.lang.String where, Exception e) {
        g.a("Image.EmptyTarget", where, e);
        if (null != placeholder) {
            onPlaceholderFailed(placeholder);
        }
    }

    @Override
    public void getSize(i cb) {
        cb.b(width, height);
    }

    @Override
    public void setRequest(com.bumptech.glide.request.c request) {
        this.request = request;
    }

    @Override
    public com.bumptech.glide.request.c getRequest() {
        return request;
    }

    @Override
    public void d() {

    }

    @Override
    public void e() {

    }

    @Override
    public void f() {

    }

    @Override
    public void setSizeWaitingCallback(com.bumptech.glide.request.target.j cb) {

    }


    public void onPlaceholderFailed(Drawable placeholder) {

    }

    public void onResourceLoaded(T resource) {

    }
}
