/*
 * Turns a downward swipe into a drag-to-dismiss gesture by moving and shrinking itself inside
 * onInterceptTouchEvent, which always returns false so children keep receiving every event.
 * ACTION_DOWN records the start point and asks the OnDragListener whether a drag may begin.
 * ACTION_MOVE translates and scales the view once the swipe qualifies and reports progress through
 * onDragMove. On release or a second finger, a view pulled more than 160 px down goes to
 * onDragDismiss and is left in place; otherwise onDragEnd fires and setViewDefault restores the
 * view. Nothing is tracked until setOnDragListener supplies a listener.
 */
package com.valdanor.pinduoduo.drag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {

    private OnDragListener listener;
    /**
     * Armed on a DOWN that the listener and host allow; a MOVE with more than one pointer,
     * ACTION_POINTER_DOWN or ACTION_CANCEL clears it, and the next DOWN recomputes it.
     */
    private boolean dragging;
    /**
     * Set once the swipe passes the start test; after that, MOVE events keep following the finger
     * without retesting direction.
     */
    private boolean hasDragged;
    /**
     * Raw screen coordinates are used so that the view's own translation during the drag does not
     * skew the measured deltas.
     */
    private float startRawY;
    private float startRawX;
    /**
     * Translation at DOWN, so a drag that starts while the view is still offset continues from
     * there instead of jumping.
     */
    private float startTranslationY;
    /**
     * 1 at rest and never below 0.33 during a drag; an animated reset also uses it as the
     * background's starting alpha.
     */
    private float dragScale;
    private float deltaY;
    /**
     * True while the 150 ms animated reset runs; a reset requested meanwhile snaps to default
     * instead.
     */
    private boolean resetting;
    /**
     * Minimum downward travel before a drag starts: twice the system touch slop.
     */
    private float dragThreshold;
    private float deltaX;
    //宿主页面禁止滑动关闭时为true
    private boolean dragDisabled;
    private float startTranslationX;
    /**
     * Optional view whose alpha animates back to 1 alongside an animated reset.
     */
    private FrameLayout dragLayoutBackground;

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        dragThreshold = configuration.getScaledTouchSlop() * 2;
        // Read once at construction, so later changes to the host's Switchable state are not seen.
        dragDisabled = DragContextUtil.isDragDisabled(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a listener no gesture is tracked and touches pass straight through.
        if (listener == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //down事件
                startRawX = ev.getRawX();
                startRawY = ev.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                // A drag is armed only when the listener agrees and the host has not disabled
                // dragging.
                dragging = listener.canStartDrag() && !dragDisabled;
                break;
            case MotionEvent.ACTION_MOVE:
                //move事件
                if (!dragging || ev.getPointerCount() != 1) {
                    dragging = false;
                    break;
                }
                deltaX = ev.getRawX() - startRawX;
                deltaY = ev.getRawY() - startRawY;
                // Start test: downward travel beyond the threshold with horizontal travel under
                // half the vertical. For example, deltaY 40 and deltaX 15 passes (15 < 20) if 40
                // exceeds the threshold; upward or mostly sideways swipes never start a drag.
                if (hasDragged || deltaY > dragThreshold && Math.abs(deltaX) < Math.abs(deltaY) / 2) {
                    hasDragged = true;
                    setTranslationY(startTranslationY + deltaY);
                    setTranslationX(startTranslationX + deltaX);
                    // Scale drops 1 per 1600 px of vertical travel: deltaY 400 gives 0.75, and
                    // from about 1072 px on the clamp below holds it at 0.33.
                    dragScale = 1.0f - Math.abs(deltaY) / 1600;
                    if (Float.compare(dragScale, 0.33f) < 0) {
                        dragScale = 0.33f;
                    }
                    setScaleX(dragScale);
                    setScaleY(dragScale);
                    listener.onDragMove(dragScale, deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
                //up事件
                if (dragging) {
                    float viewTranslationY = getTranslationY();
                    if (hasDragged) {
                        hasDragged = false;
                        // 320 / 2.0f is 160 px below the resting position; past that point the
                        // gesture dismisses.
                        if (viewTranslationY > 320 / 2.0f) {
                            listener.onDragDismiss(dragScale, getTranslationX(), getTranslationY());
                            // On dismiss the view is not reset and onDragEnd is not called; what
                            // happens next is up to the listener.
                            return false;
                        }
                    }
                    listener.onDragEnd();
                    // Only a view resting above its origin animates back; one below its origin
                    // snaps to default at once.
                    setViewDefault(viewTranslationY < 0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel never dismisses; it restores the view. It also clears hasDragged even
                // when no drag was armed.
                if (dragging) {
                    float viewTranslationY = getTranslationY();
                    listener.onDragEnd();
                    setViewDefault(viewTranslationY < 0);
                    dragging = false;
                }
                hasDragged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //多指按下事件
                if (dragging && dragScale < 1.0f) {
                    float viewTranslationY = getTranslationY();
                    if (hasDragged) {
                        hasDragged = false;
                        if (viewTranslationY > 320 / 2.0f) {
                            listener.onDragDismiss(dragScale, getTranslationX(), getTranslationY());
                            return false;
                        }
                    }
                    listener.onDragEnd();
                    setViewDefault(viewTranslationY < 0);
                    dragging = false;
                }
                break;
            default:
                break;
        }
        // Never intercepts, so children get every event while this view drags itself.
        return false;
    }

    /**
     * 设置图片默认值
     */
    private void setViewDefault(boolean animated) {
        // Snap path, taken when no animation is asked for or one is already running. It restores
        // alpha, translation and scale at once and resets dragScale, but leaves the background
        // alpha unchanged.
        if (!animated || resetting) {
            setAlpha(1.0f);
            setTranslationX(0);
            setTranslationY(0);
            setScaleX(1.0f);
            setScaleY(1.0f);
            dragScale = 1.0f;
        } else {
            resetting = true;
            // Animated path: 150 ms back to rest. resetting is cleared in onAnimationEnd, and
            // dragScale keeps its drag value.
            animate().alpha(1.0f).translationY(0).translationX(0).scaleX(1.0f).scaleY(1.0f)
                    .setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetting = false;
                }
            }).start();

            if (dragLayoutBackground != null) {
                // Fades the background from the last drag scale up to 1 over the same 150 ms, for
                // example from 0.75 after a 400 px drag.
                ValueAnimator animator = ObjectAnimator.ofFloat(dragLayoutBackground, "alpha",dragScale,1.0f);
                animator.setDuration(150);
                animator.start();
            }
        }
    }


    /**
     * Called from onInterceptTouchEvent: canStartDrag on each DOWN, onDragMove on each qualifying
     * MOVE, then onDragDismiss or onDragEnd when a drag finishes by release, cancel or a second
     * finger.
     */
    public interface OnDragListener {
        /**
         * 是否可以滑动
         */
        boolean canStartDrag();

        /**
         * 滑动过程中的变化
         */
        void onDragMove(float dragScale, float deltaY);

        /**
         * 滑动成功
         */
        void onDragDismiss(float dragScale, float offsetX, float offsetY);

        /**
         * 滑动结束
         */
        void onDragEnd();
    }

    public void setOnDragListener(OnDragListener listener) {
        this.listener = listener;
    }

    public FrameLayout getDragLayoutBackground() {
        return dragLayoutBackground;
    }

    public void setDragLayoutBackground(FrameLayout dragLayoutBackground) {
        this.dragLayoutBackground = dragLayoutBackground;
    }
}
