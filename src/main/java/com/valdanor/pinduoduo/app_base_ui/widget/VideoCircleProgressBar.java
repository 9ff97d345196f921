/*
 * Record button drawn as a filled rounded square inside a stroked circle, moving through the three
 * values of state. Clicking while idle runs a 300 ms animation that blends size, corner, radius
 * and stroke from their start values to their end values and calls onRecordStart. When that
 * animation ends, startRecordProgress draws a ring that fills over maxRecordSeconds. Clicking
 * while the ring is filling calls onRecordStop and pauses the ring, saving its play time for the
 * next resume. Clicks are ignored when no listener is set or when they come less than 500 ms after
 * the last accepted click.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

/**
 * 录制按钮，带圆环形的录制进度条
 */
public class VideoCircleProgressBar extends View implements View.OnClickListener {

    private Paint paint;

    private ValueAnimator expandAnimator;
    // idle rectSize 27dp
    private float startRectSize;
    // recording rectSize 15dp
    private float endRectSize;
    /**
     * Half the side of the square, since drawing spans center ± this value; for example, 27dp
     * gives a 54dp square.
     */
    private float currentRectSize;
    // idle corner radius 27dp
    private float startCornerRadius;
    // recording corner radius 4dp
    private float endCornerRadius;
    private float currentCornerRadius;
    // idle circle radius 34dp
    private float startCircleRadius;
    // recording circle radius 44.5dp
    private float endCircleRadius;
    private float currentCircleRadius;
    // idle circle stroke width 4dp
    private float startStrokeWidth;
    // recording circle stroke width 5dp
    private float endStrokeWidth;
    private float currentStrokeWidth;
    private int strokeColor;
    private int fillColor;

    // 0 空闲，1 展开动画中，2 录制进度中
    private int state = 0;

    /**
     * Built on the first progress draw from the view width at that moment and reused for every
     * later frame.
     */
    private RectF outerRect;

    /**
     * Current ring value from 0 to maxProgress; drawProgress turns it into a sweep of progress /
     * maxProgress * 360 degrees.
     */
    private float progress;
    private ValueAnimator progressAnimator;
    /**
     * Upper end of the progress animation and the clamp limit in setProgress; the attribute
     * defaults it to 15.
     */
    private int maxProgress;
    private int progressColor;
    private RectF progressRect;

    private int backgroundColor;
    private int maxRecordSeconds = 15;
    /**
     * Play time in ms captured by pauseRecordProgress and applied after the animator restarts.
     */
    private long savedPlayTime;
    private RecordHandleListener handleListener;

    public VideoCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VideoCircleProgressBar, defStyleAttr, 0);
        strokeColor = a.getColor(R.styleable.VideoCircleProgressBar_record_stroke_color, Color.WHITE);
        fillColor = a.getColor(R.styleable.VideoCircleProgressBar_record_fill_color, ContextCompat.getColor(getContext(), R.color.pdd_main_color));
        startRectSize = a.getDimension(R.styleable.VideoCircleProgressBar_record_start_rect_size, ScreenUtil.dip2px(27f));
        startCornerRadius = a.getDimension(R.styleable.VideoCircleProgressBar_record_start_corner_radius, ScreenUtil.dip2px(27f));
        startCircleRadius = a.getDimension(R.styleable.VideoCircleProgressBar_record_start_circle_radius, ScreenUtil.dip2px(34f));
        startStrokeWidth = a.getDimension(R.styleable.VideoCircleProgressBar_record_start_stroke_width, ScreenUtil.dip2px(4f));
        endRectSize = a.getDimension(R.styleable.VideoCircleProgressBar_record_end_rect_size, ScreenUtil.dip2px(15f));
        endCornerRadius = a.getDimension(R.styleable.VideoCircleProgressBar_record_end_corner_radius, ScreenUtil.dip2px(4f));
        endCircleRadius = a.getDimension(R.styleable.VideoCircleProgressBar_record_end_circle_radius, ScreenUtil.dip2px(44.5f));
        endStrokeWidth = a.getDimension(R.styleable.VideoCircleProgressBar_record_end_stroke_width, ScreenUtil.dip2px(5f));
        progressColor = a.getColor(R.styleable.VideoCircleProgressBar_record_progress_color, ContextCompat.getColor(getContext(), R.color.pdd_main_color));
        maxProgress = a.getInt(R.styleable.VideoCircleProgressBar_record_max_progress, 15);
        backgroundColor = ContextCompat.getColor(getContext(), R.color.app_base_ui_camera_record_bg);
        a.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        setOnClickListener(this);
    }

    /**
     * Time of the last accepted click; it changes only when a click passes the 500 ms check.
     */
    private long lastClickTime;

    private boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long timeDValue = currentTime - lastClickTime;
        // Only a positive gap under 500 ms counts as rapid. For clicks at 1000 and 1300 ms the gap
        // is 300, so the second click is dropped and lastClickTime stays at 1000. A gap of 0, or a
        // negative one, is accepted.
        if (0 < timeDValue && timeDValue < 500) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    @Override
    public void onClick(View v) {
        if (isRapidClick()) {
            return;
        }
        // Without a listener every click is ignored and the state never leaves idle.
        if (handleListener != null) {
            if (state == 0) {
                state = 1;
                // Built once and reused, so later clicks restart the same 300 ms animator with the
                // same listeners.
                if (expandAnimator == null) {
                    expandAnimator = ValueAnimator.ofFloat(0f, 1.f);
                    expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float fraction = NullUnboxGuard.unboxFloat((Float) animation.getAnimatedValue());
                            // Linear blend by fraction. With the default sizes, at 0.5 the half
                            // side is 27 + (15 - 27) * 0.5 = 21dp.
                            currentRectSize = startRectSize + (endRectSize - startRectSize) * fraction;
                            currentCircleRadius = startCircleRadius + (endCircleRadius - startCircleRadius) * fraction;
                            currentStrokeWidth = startStrokeWidth + (endStrokeWidth - startStrokeWidth) * fraction;
                            currentCornerRadius = startCornerRadius + (endCornerRadius - startCornerRadius) * fraction;
                            postInvalidate();
                        }
                    });
                    expandAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // If startRecordProgress was already called from outside, state is 2
                            // and the ring is not started a second time.
                            if (state == 1) {
                                startRecordProgress();
                            }
                        }
                    });
                    expandAnimator.setDuration(300);
                }
                expandAnimator.start();
                // onRecordStart fires when the animation begins, not when it ends; onProgressStart
                // comes later from startRecordProgress.
                handleListener.onRecordStart();
            } else if (state == 2) {
                handleListener.onRecordStop();
                pauseRecordProgress();
            }
        }

    }

    public void startRecordProgress() {
        // Setting state 2 first makes onDraw switch to the ring on the next frame.
        state = 2;
        if (progressAnimator == null) {
            // Runs linearly from 0 to maxProgress over maxRecordSeconds, so the defaults give 15
            // units in 15000 ms, one unit per second.
            progressAnimator = ValueAnimator.ofFloat(0, maxProgress);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setProgress(NullUnboxGuard.unboxFloat((Float) animation.getAnimatedValue()));
                }
            });
            progressAnimator.setDuration(maxRecordSeconds * 1000);
            progressAnimator.start();
        } else {
            // On later calls the animator is restarted and then moved to the saved play time, so
            // the ring continues from where pauseRecordProgress stopped it.
            progressAnimator.start();
            progressAnimator.setCurrentPlayTime(savedPlayTime);
        }
        // Fires on every start or resume of the ring, not only the first.
        handleListener.onProgressStart();
    }

    private void setProgress(float progress) {
        // Negative values are rejected, and values above maxProgress are clamped; for example, 16
        // with a maximum of 15 stores 15.
        if (progress < 0) {
            throw new IllegalArgumentException("progress should not be less than 0");
        }
        this.progress = progress > maxProgress ? maxProgress : progress;
        postInvalidate();
    }

    public void pauseRecordProgress() {
        if (progressAnimator != null) {
            // Captured before cancel so that the next startRecordProgress can move back to this
            // position.
            savedPlayTime = progressAnimator.getCurrentPlayTime();
            progressAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the ring on detach without updating savedPlayTime, so a later resume uses the
        // last paused position.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case 0: {
                // idle
                drawIdle(canvas);
                break;
            }
            case 1: {
                // recording
                drawRecording(canvas);
                break;
            }
            case 2: {
                // progressing
                drawProgress(canvas);
                break;
            }
            default:
                break;
        }
    }

    private void drawIdle(Canvas canvas) {
        // Both axes use the width as the center, so the drawing assumes a square view, which
        // onMeasure produces when neither dimension is EXACTLY.
        int centerX = getWidth() / 2;
        int centerY = centerX;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, startCircleRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // With the default 27dp half side and 27dp corner radius, the rounded square draws as a
        // 54dp circle.
        canvas.drawRoundRect(centerX - startRectSize, centerY - startRectSize, centerX + startRectSize, centerY + startRectSize, startCornerRadius, startCornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(startStrokeWidth);
        canvas.drawCircle(centerX, centerY, startCircleRadius, paint);
    }

    private void drawRecording(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = centerX;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, currentCircleRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRoundRect(centerX - currentRectSize, centerY - currentRectSize, centerX + currentRectSize, centerY + currentRectSize, currentCornerRadius, currentCornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(currentStrokeWidth);
        canvas.drawCircle(centerX, centerY, currentCircleRadius, paint);
    }

    private void drawProgress(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = centerX;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, endCircleRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        if (outerRect == null) {
            outerRect = new RectF(centerX - endRectSize, centerY - endRectSize, centerX + endRectSize, centerY + endRectSize);
        }
        canvas.drawRoundRect(outerRect, endCornerRadius, endCornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(endStrokeWidth);
        canvas.drawCircle(centerX, centerY, endCircleRadius, paint);
        paint.setColor(progressColor);
        if (progressRect == null) {
            progressRect = new RectF(centerX - endCircleRadius, centerY - endCircleRadius, centerX + endCircleRadius, centerY + endCircleRadius);
        }
        // The arc starts at 270 degrees, the top, and sweeps clockwise; progress 7.5 of 15 gives
        // 180 degrees, half the ring.
        canvas.drawArc(progressRect, 270, progress / maxProgress * 360, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        //为了避免录制时，大小变化
        if (widthMode != MeasureSpec.EXACTLY) {
            // The defaults of 44.5dp radius and 5dp stroke give 94dp: the end circle's diameter
            // plus half a stroke on each side, so the largest state fits.
            widthSize = (int) (2 * endCircleRadius + endStrokeWidth);
        }
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = (int) (2 * endCircleRadius + endStrokeWidth);
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setMaxRecordTime(int maxRecordTime) {
        // Only takes effect before the first startRecordProgress, because the animator's duration
        // is read when it is built.
        this.maxRecordSeconds = maxRecordTime;
    }

    public void setOnHandleListener(RecordHandleListener listener) {
        this.handleListener = listener;
    }

    /**
     * Callbacks in click order: onRecordStart when the expand animation begins, onProgressStart on
     * each start or resume of the ring, and onRecordStop when the button is clicked while the ring
     * is filling.
     */
    public interface RecordHandleListener {

        void onRecordStart();

        void onRecordStop();

        void onProgressStart();

    }
}
