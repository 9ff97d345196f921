/*
 * Draws a remotely loaded image inline in a TextView's text as a replacement span, vertically
 * centered on the line and padded by optional margins. The constructor copies the SpanInfo, builds
 * a colored oval or rectangle placeholder, and starts two Glide loads. Each load's callback
 * matches its URL against the normal and pressed URLs to decide which drawable to replace. getSize
 * and draw both pick the current drawable through getDrawable, which switches on the pressed flag
 * that SpanClickMovementMethod sets through pressStateChange. When the host is a FragmentActivity
 * with a click listener and the leak flag is on, the span observes its lifecycle and drops the
 * listener on destroy.
 */
package com.valdanor.pinduoduo.ui.span;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.CircleTransform;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.ImageTarget;
import com.valdanor.pinduoduo.util.ActivityUtils;

import java.lang.ref.WeakReference;

public class GlideCenterImageSpan extends ReplacementSpan implements LifecycleObserver, PressableSpan {
    private static final String TAG = "GlideCenterImageSpan";
    /**
     * A weak reference does not keep the TextView alive, so a pending image load cannot hold the
     * view; callbacks that find it cleared only log.
     */
    private WeakReference<TextView> attachedView;
    private BitmapDrawable normalDrawable;
    private BitmapDrawable pressDrawable;
    /**
     * Set by pressStateChange; it only selects which drawable getDrawable returns, and touch
     * handling triggers the redraw.
     */
    private boolean isPressedState = false;
    private SpanInfo info = new SpanInfo();
    /**
     * Read once in the constructor; it picks fitCenter when true and centerCrop when false for
     * both loads.
     */
    private boolean abFix;
    /**
     * Shown until the normal bitmap arrives; sized to the SpanInfo width and height and filled
     * with its color.
     */
    private Drawable emptyDrawable;
    private View.OnClickListener mOnClickSpan;

    /**
     * A null view or SpanInfo, or a width or height of 0 or less, skips all setup and only logs,
     * leaving info at its defaults and every drawable null.
     */
    public GlideCenterImageSpan(TextView view, SpanInfo spanInfo, View.OnClickListener clickSpan) {
        this.attachedView = new WeakReference(view);
        this.mOnClickSpan = clickSpan;
        this.abFix = AbTestManager.getAbTest().isFlowControl("base_ui_fix_scale_type_5660", true);
        if (spanInfo != null && view != null && spanInfo.getHeight() > 0 && spanInfo.getWidth() > 0) {
            this.info.copyFrom(spanInfo);
            ShapeDrawable drawable = new ShapeDrawable(spanInfo.oval ? new OvalShape() : new RectShape());
            drawable.getPaint().setColor(this.info.color);
            drawable.setBounds(0, 0, spanInfo.getWidth(), spanInfo.getHeight());
            this.emptyDrawable = drawable;
            // Both loads share one size and shape; if the normal and pressed URLs are equal, the
            // callback's first match wins, so only the normal drawable is replaced.
            loadBitmap(view.getContext(), spanInfo.getNormalUrl(), spanInfo.getWidth(), spanInfo.getHeight(), spanInfo.oval);
            loadBitmap(view.getContext(), spanInfo.getPressUrl(), spanInfo.getWidth(), spanInfo.getHeight(), spanInfo.oval);
            // Touches reach this span's pressStateChange and onClick only through
            // SpanClickMovementMethod, so it is installed whenever either a press image or a click
            // listener exists.
            if (spanInfo.getPressUrl() != null || clickSpan != null) {
                view.setMovementMethod(SpanClickMovementMethod.sharedInstance());
            }
            Context context = view.getContext();
            // Lifecycle observation needs a FragmentActivity context; with any other context the
            // listener is never cleared by onHostPageDestroy.
            if ((context instanceof FragmentActivity) && clickSpan != null && isEnableLeakFix()) {
                Logger.i("GlideCenterImageSpan", "enable fix");
                ((FragmentActivity) context).getLifecycle().addObserver(this);
                return;
            }
            return;
        }
        Logger.e("GlideCenterImageSpan", "is not valid");
    }

    private void loadBitmap(Context context, final String url, int width, int height, boolean oval) {
        // An empty URL, an invalid context or a non-positive size skips the load with no log, so
        // the related drawable stays null.
        if (!TextUtils.isEmpty(url) && ActivityUtils.isContextValid(context) && width > 0 && height > 0) {
            GlideUtils.Builder b = GlideUtils.with(context).load(url).override(width, height).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE);
            if (this.abFix) {
                b.fitCenter();
            } else {
                b.centerCrop();
            }
            if (oval) {
                b.transform(new CircleTransform(context, ScreenUtil.dip2px(0.5f), -1));
            }
            b.into(new ImageTarget<Bitmap>() {
                @Override
                public void onResourceLoaded(Bitmap resource) {
                    TextView view;
                    // The context is checked again here because the page may have gone away while
                    // the image was loading.
                    if (!ActivityUtils.isContextValid(context)) {
                        Logger.e(GlideCenterImageSpan.TAG, "context is not valid");
                    } else if (resource == null || resource.isRecycled()) {
                        Logger.e(GlideCenterImageSpan.TAG, "resource is not valid");
                    } else if ((view = GlideCenterImageSpan.this.attachedView.get()) == null) {
                        Logger.e(GlideCenterImageSpan.TAG, "view is null");
                    } else {
                        Logger.i(GlideCenterImageSpan.TAG, "url is %s", url);
                        if (TextUtils.equals(GlideCenterImageSpan.this.info.getNormalUrl(), url)) {
                            GlideCenterImageSpan.this.createDrawable(resource, view);
                            // Only the normal image triggers a redraw; the pressed image is first
                            // seen when a touch changes the press state and invalidates the view.
                            view.postInvalidate();
                        } else if (TextUtils.equals(GlideCenterImageSpan.this.info.getPressUrl(), url)) {
                            GlideCenterImageSpan.this.createPressedDrawable(resource, view);
                        }
                    }
                }
            });
        }
    }

    /**
     * The previous bitmap is recycled before it is replaced, unless it is the same bitmap. draw()
     * skips any recycled bitmap.
     */
    private void createDrawable(Bitmap resource, View view) {
        // Bounds come from the bitmap's intrinsic size, not from the SpanInfo width and height, so
        // after loading, getSize and draw follow the bitmap.
        BitmapDrawable bitmapDrawable = this.normalDrawable;
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap() != resource) {
            this.normalDrawable.getBitmap().recycle();
        }
        this.normalDrawable = new BitmapDrawable(view.getResources(), resource);
        this.normalDrawable.setBounds(0, 0, this.normalDrawable.getIntrinsicWidth(), this.normalDrawable.getIntrinsicHeight());
    }

    private void createPressedDrawable(Bitmap resource, View view) {
        BitmapDrawable bitmapDrawable = this.pressDrawable;
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
            this.pressDrawable.getBitmap().recycle();
        }
        this.pressDrawable = new BitmapDrawable(view.getResources(), resource);
        this.pressDrawable.setBounds(0, 0, this.pressDrawable.getIntrinsicWidth(), this.pressDrawable.getIntrinsicHeight());
    }

    /**
     * Changes are read by the next getSize and draw; the view is not invalidated here.
     */
    public void setMargin(int left, int right) {
        this.info.setMarginLeft(left).setMarginRight(right);
    }

    public void setTransY(int transY) {
        this.info.setTransY(transY);
    }

    /**
     * Not pressed yields the normal image or, before it loads, the placeholder; pressed yields the
     * press image, else the normal one, which can be null. A null result makes draw paint nothing
     * and getSize fall back to SpanInfo width plus margins.
     */
    private Drawable getDrawable() {
        if (!this.isPressedState) {
            return this.normalDrawable == null ? this.emptyDrawable : this.normalDrawable;
        }
        if (this.pressDrawable != null) {
            return this.pressDrawable;
        }
        return this.normalDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable dr = getDrawable();
        if (dr != null) {
            // A recycled bitmap cannot be drawn, so this frame is skipped after logging.
            if ((dr instanceof BitmapDrawable) && (((BitmapDrawable) dr).getBitmap() == null || ((BitmapDrawable) dr).getBitmap().isRecycled())) {
                Logger.e(TAG, "bitmap is recycle");
            } else {
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Averages two centerings: one centers the drawable between ascent and descent
                // around the baseline y, the other between top and bottom. E.g. y 100, ascent -28,
                // descent 7, top -30, bottom 8, height 20, transY 0: the first gives 89.5 - 10 =
                // 79.5, the second 89 - 10 = 79, so transY2 is 79.25.
                float transY = (((((fm.ascent + ((float) y)) + fm.descent) + ((float) y)) / 2.0f) - (((float) dr.getBounds().bottom) / 2.0f)) + this.info.getTransY();
                float transY2 = transY - ((transY - ((((((fm.bottom + ((float) y)) + fm.top) + ((float) y)) / 2.0f) - (((float) dr.getBounds().bottom) / 2.0f)) + this.info.getTransY())) / 2.0f);
                canvas.save();
                // Drawable bounds start at 0,0, so translating by x plus the left margin and
                // transY2 places it in the span's slot.
                canvas.translate(((float) this.info.getMarginLeft()) + x, transY2);
                dr.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        if (d == null) {
            return this.info.getWidth() + this.info.getMarginLeft() + this.info.getMarginRight();
        }
        Rect rect = d.getBounds();
        // Setting ascent to minus the drawable height and descent to 0 makes the line reserve the
        // image's full height above the baseline.
        if (fm != null) {
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        // E.g. bounds of 60 by 40 with margins 4 and 6 give a width of 70 and an ascent of -40.
        return this.info.getMarginLeft() + rect.right + this.info.getMarginRight();
    }

    @Override
    public void pressStateChange(boolean pressed) {
        this.isPressedState = pressed;
    }

    @Override
    public void onClick(View widget) {
        View.OnClickListener onClickListener = this.mOnClickSpan;
        if (onClickListener != null) {
            onClickListener.onClick(widget);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onHostPageDestroy() {
        if (isEnableLeakFix()) {
            Logger.i("GlideCenterImageSpan", "destroy");
            // Clearing the reference lets the listener and what it captures be collected even
            // while the text still holds this span.
            this.mOnClickSpan = null;
        }
    }

    private boolean isEnableLeakFix() {
        return AbTestManager.getAbTest().isFlowControl("base_ui_span_fix_leak_6020", true);
    }

    /**
     * Size, margins, offset, shape, color and URLs for one span; the span keeps its own copy, so
     * later edits to the caller's object do not reach it.
     */
    public static class SpanInfo {
        private String normalUrl;
        private boolean oval;
        private String pressUrl;
        private int width = 0;
        private int height = 0;
        private int transY = 0;
        private int marginLeft = 0;
        private int marginRight = 0;
        private int color = 0;

        public SpanInfo copyFrom(SpanInfo info) {
            // A null source leaves every field unchanged.
            if (info == null) {
                return this;
            }
            this.width = info.width;
            this.height = info.height;
            this.transY = info.transY;
            this.marginLeft = info.marginLeft;
            this.marginRight = info.marginRight;
            this.oval = info.oval;
            this.normalUrl = info.normalUrl;
            this.pressUrl = info.pressUrl;
            this.color = info.color;
            return this;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public String getNormalUrl() {
            return this.normalUrl;
        }

        public String getPressUrl() {
            return this.pressUrl;
        }

        public int getTransY() {
            return this.transY;
        }

        /**
         * Setters return this so calls can be chained, as setMargin does.
         */
        public SpanInfo setTransY(int transY) {
            this.transY = transY;
            return this;
        }

        public int getMarginLeft() {
            return this.marginLeft;
        }

        public SpanInfo setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public int getMarginRight() {
            return this.marginRight;
        }

        public SpanInfo setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }
    }
}
