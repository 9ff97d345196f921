/*
 * Base Glide target that reports each load outcome to MonitorHub once a load record is set, and
 * routes results to hooks that subclasses override. Success goes to onResourceLoaded. A
 * ClassCastException there triggers a retry with a bitmap recovered by ResourceReadyReporter, and
 * other exceptions are reported and answered with the placeholder captured in onLoadStarted.
 * Failure goes to onPlaceholderFailed with Glide's error drawable.
 */
package com.valdanor.pinduoduo.glide.target;

import com.bumptech.glide.load.model.ImageLoadRecord;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.monitor.ResourceReadyReporter;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public class ImageTarget<T> implements Target<T> {


    private Request request;
    private ImageLoadRecord loadKey;
    private final int width;
    private final int height;
    private Drawable placeholder;


    public ImageTarget() {
        // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, which asks for the image at its original
        // size.
        this(Integer.MIN_VALUE, Integer.MIN_VALUE, "");
    }

    /**
     * @param placeholder 废弃参数
     */
    @Deprecated
    public ImageTarget(int width, int height, java.lang.String placeholder) {
        // The placeholder argument is ignored; only width and height are kept.
        this.width = width;
        this.height = height;
    }

    public void setLoadKey(ImageLoadRecord loadKey) {
        this.loadKey = loadKey;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // Kept so that logFailure can show it if delivering the resource throws later.
        this.placeholder = placeholder;
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        // Monitoring runs only after setLoadKey; the failure hook runs either way.
        if (null != loadKey) {
            com.bumptech.glide.monitor.MonitorHub.getInstance().notifyTargetException(e, this, loadKey);
        }
        onPlaceholderFailed(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        //空实现
    }

    @Override
    public final void onResourceReady(T resource, GlideAnimation<? super T> transition) {
        // Reported before delivery, so the monitor records success even if onResourceLoaded then
        // throws.
        if (null != loadKey) {
            com.bumptech.glide.monitor.MonitorHub.getInstance().notifyResourceReady(this, false, loadKey);
        }
        try {
            onResourceLoaded(resource);
        } catch (ClassCastException cast) {
            fallbackToBitmap(resource, cast);
        } catch (Exception e) {
            logFailure("onResourceReady", e);
        }
    }

    private void fallbackToBitmap(T resource, ClassCastException cast) {
        // The reporter returns a bitmap to retry with, or null; on null nothing is delivered and
        // no placeholder is shown.
        Bitmap bitmap = ResourceReadyReporter.reportClassCastException("Image.EmptyTarget", resource, cast);
        if (null != bitmap) {
            // The bitmap is wrapped in a GlideBitmapDrawable with null Resources and cast
            // unchecked to T; any exception from this second attempt is reported through
            // logFailure.
            try {
                //noinspection ResultOfMethodCallIgnored,unchecked
                onResourceLoaded((T) new GlideBitmapDrawable(null, bitmap));
            } catch (Exception ee) {
                logFailure("catchClassCastException", ee);
            }
        }
    }

    private void logFailure(java.lang.String where, Exception e) {
        ResourceReadyReporter.reportOtherException("Image.EmptyTarget", where, e);
        // Without a placeholder from onLoadStarted, a failure is only reported.
        if (null != placeholder) {
            onPlaceholderFailed(placeholder);
        }
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Answers at once with the fixed size, so this target never waits for layout.
        cb.onSizeReady(width, height);
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Hooks left empty for subclasses; onPlaceholderFailed receives either Glide's error drawable
     * or the saved start placeholder.
     */
    public void onPlaceholderFailed(Drawable placeholder) {

    }

    public void onResourceLoaded(T resource) {

    }
}
