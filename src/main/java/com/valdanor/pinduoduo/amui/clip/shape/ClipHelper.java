/*
 * Holds shared state and drawing steps for clipping a view to a circle or a rounded rectangle,
 * with an optional border along that outline. readAttributes must run first, because it reads the
 * radii and stroke settings and allocates the rectangle, path, region and paint that the other
 * methods use. setBounds then stores the view size and rebuilds the path and region. draw paints
 * the stroke and then erases everything outside the path with Porter-Duff modes, instead of
 * clipping the canvas. updateStrokeColor picks a border color from the view's current states and
 * hands it to the view.
 */
package com.valdanor.pinduoduo.amui.clip.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.amui.clip.view.ClipStrokeView;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;

public class ClipHelper {
    /**
     * Eight values, an x and a y radius per corner, in the order top-left, top-right,
     * bottom-right, bottom-left, which is the layout Path.addRoundRect expects.
     */
    public float[] cornerRadii = new float[8];
    public boolean circleClip = false;
    public RectF bounds;
    public Path clipPath;
    public Region clipRegion;
    public int strokeColor;
    public int defaultStrokeColor;
    public ColorStateList strokeColorStateList;
    public Paint strokePaint;
    public int strokeWidth;
    public boolean clipEnabled;
    public boolean useStrokeOverlay;
    public ClipStateListener stateListener;
    /**
     * Read once per instance at construction. It decides at which API level applyClip switches
     * between its two erase strategies.
     */
    private final boolean useClipPathFlag = AbTestManager.getAbTest().isFlowControl("amui_library_enable_use_clip_path_5750", true);

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClipAttrs);
        circleClip = ta.getBoolean(R.styleable.ClipAttrs_clip_circle, false);
        // When no color list is given, white is used as both the current and the default stroke
        // color.
        strokeColorStateList = ta.getColorStateList(R.styleable.ClipAttrs_clip_stroke_color);
        if (strokeColorStateList != null) {
            strokeColor = strokeColorStateList.getDefaultColor();
            defaultStrokeColor = strokeColorStateList.getDefaultColor();
        } else {
            strokeColor = Color.WHITE;
            defaultStrokeColor = Color.WHITE;
        }
        strokeWidth = ta.getDimensionPixelSize(R.styleable.ClipAttrs_clip_stroke_width, 0);
        useStrokeOverlay = ta.getBoolean(R.styleable.ClipAttrs_clip_stroke_overlay, false);
        // Each corner falls back to the shared radius. For example, a radius of 8px with only
        // top-left set to 0 gives {0,0,8,8,8,8,8,8}.
        int defaultRadius = ta.getDimensionPixelSize(R.styleable.ClipAttrs_clip_radius, 0);
        int topLeftRadius = ta.getDimensionPixelSize(R.styleable.ClipAttrs_clip_top_left_radius, defaultRadius);
        int topRightRadius = ta.getDimensionPixelSize(R.styleable.ClipAttrs_clip_top_right_radius, defaultRadius);
        int bottomLeftRadius = ta.getDimensionPixelSize(R.styleable.ClipAttrs_clip_bottom_left_radius, defaultRadius);
        int bottomRightRadius = ta.getDimensionPixelSize(R.styleable.ClipAttrs_clip_bottom_right_radius, defaultRadius);
        ta.recycle();
        cornerRadii[0] = cornerRadii[1] = topLeftRadius;
        cornerRadii[2] = cornerRadii[3] = topRightRadius;
        cornerRadii[4] = cornerRadii[5] = bottomRightRadius;
        cornerRadii[6] = cornerRadii[7] = bottomLeftRadius;
        bounds = new RectF();
        clipPath = new Path();
        clipRegion = new Region();
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
    }


    public void setBounds(View view, int w, int h) {
        bounds.set(0, 0, w, h);
        updateClipPath(view);
    }

    /**
     * Insets the outline by the view's padding. For example, a 100x60 view with 10px padding on
     * every side gives an 80x40 frame from (10,10) to (90,50).
     */
    public void updateClipPath(View view) {
        int width = (int)bounds.width();
        int height = (int)bounds.height();
        RectF borderFrame = new RectF();
        borderFrame.left = (float)view.getPaddingLeft();
        borderFrame.top = (float)view.getPaddingTop();
        borderFrame.right = (float)(width - view.getPaddingRight());
        borderFrame.bottom = (float)(height - view.getPaddingBottom());

        clipPath.reset();
        float r;
        if (circleClip) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                // The circle radius is half the shorter frame side. With the 80x40 frame above,
                // that is 20, centered at (50,30) of the full view rather than of the padded
                // frame.
                if (borderFrame.width() >= borderFrame.height()) {
                    r = borderFrame.height() / 2;
                } else {
                    r = borderFrame.width() / 2;
                }

                PointF p = new PointF((float)(width / 2), (float)(height / 2));
                this.clipPath.addCircle(p.x, p.y, r, Path.Direction.CW);
                this.clipPath.moveTo(0.0F, 0.0F);
                this.clipPath.moveTo((float)width, (float)height);
            } else {
                if (borderFrame.width() >= borderFrame.height()) {
                    r = borderFrame.height() / 2;
                } else {
                    r = borderFrame.width() / 2;
                }

                PointF p = new PointF((float)(width / 2), (float)(height / 2));
                this.clipPath.moveTo(borderFrame.left, p.y - r);
                this.clipPath.addCircle(p.x, p.y - r + r, r, Path.Direction.CW);
            }
        } else {
            clipPath.addRoundRect(borderFrame, cornerRadii, Path.Direction.CW);
        }

        // The region is limited to the padded frame, so any part of the path outside that frame is
        // left out of clipRegion.
        Region rgnBounds = new Region((int)borderFrame.left, (int)borderFrame.top, (int)borderFrame.right, (int)borderFrame.bottom);
        clipRegion.setPath(clipPath, rgnBounds);
    }

    public void draw(Canvas canvas) {
        drawStroke(canvas);
        applyClip(canvas);
    }

    /**
     * The first pass erases the content under a stroke twice strokeWidth wide, so the colored
     * second pass is not blended with it. When applyClip follows, it removes the outer half,
     * leaving strokeWidth pixels inside the outline.
     */
    public void drawStroke(Canvas canvas) {
        if (strokeWidth > 0) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(strokeWidth * 2);
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, strokePaint);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, strokePaint);
        }
    }

    /**
     * Paints with a white fill. DST_IN keeps existing pixels only where the path is painted, while
     * DST_OUT removes them where it is painted. For that reason the DST_OUT branch erases the
     * full-view rectangle minus the path, and both branches keep only what lies inside the
     * outline.
     */
    public void applyClip(Canvas canvas) {
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.FILL);
        // With the flag on, the difference-path erase is used from KitKat up, where Path.op
        // exists. With the flag off, it is used only above Android 8.1.
        if (useClipPathFlag) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawPath(clipPath, strokePaint);
            } else {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                Path clearPath = new Path();
                clearPath.addRect(0, 0, (int)bounds.width(), (int)bounds.height(), Path.Direction.CW);
                clearPath.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(clearPath, strokePaint);
            }

        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawPath(clipPath, strokePaint);
            } else {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                Path clearPath = new Path();
                clearPath.addRect(0, 0, (int)bounds.width(), (int)bounds.height(), Path.Direction.CW);
                clearPath.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(clearPath, strokePaint);
            }
        }
    }

    /**
     * Acts only on a ClipStrokeView. It adds one fixed state id for each view state that is true;
     * a Checkable view always adds one id and adds a second only while checked. It then resolves
     * the color against the list, falling back to defaultStrokeColor when no entry matches.
     */
    public void updateStrokeColor(View view) {
        if (view instanceof ClipStrokeView) {
            ArrayList<Integer> stateSet = new ArrayList<>();
            if (view instanceof Checkable) {
                stateSet.add(16842911);
                if (((Checkable)view).isChecked()) {
                    stateSet.add(16842912);
                }
            }

            if (view.isEnabled()) {
                stateSet.add(16842910);
            }

            if (view.isFocused()) {
                stateSet.add(16842908);
            }

            if (view.isPressed()) {
                stateSet.add(16842919);
            }

            if (view.isHovered()) {
                stateSet.add(16843623);
            }

            if (view.isSelected()) {
                stateSet.add(16842913);
            }

            if (view.isActivated()) {
                stateSet.add(16843518);
            }

            if (view.hasWindowFocus()) {
                stateSet.add(16842909);
            }

            // A missing or stateless color list leaves the view's stroke color unchanged.
            if (strokeColorStateList != null && strokeColorStateList.isStateful()) {
                int[] states = new int[SafeCollections.size(stateSet)];

                for(int i = 0; i < SafeCollections.size(stateSet); ++i) {
                    states[i] = NullUnboxGuard.unboxInteger(SafeCollections.get(stateSet, i));
                }

                int color = strokeColorStateList.getColorForState(states, defaultStrokeColor);
                ((ClipStrokeView)view).setStrokeColor(color);
            }
        }
    }

    public interface ClipStateListener {
        void onStateChanged(View view, boolean skipDefault);
    }
}
