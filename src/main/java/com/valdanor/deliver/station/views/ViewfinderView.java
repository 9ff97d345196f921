/*
 * Draws a scanning overlay: everything outside a fixed frame rectangle is dimmed, and the frame
 * gets a white border with corner brackets, centred status text above it, a light bar moving down
 * through it, and dots for candidate result points. If a result bitmap is set, that bitmap is
 * drawn into the frame instead. The constructor builds two 290dp-square rects, one centred on the
 * display width and one centred on the dialog width. Point coordinates are read relative to the
 * dialog rect and scaled into the on-screen one. Each scanning draw asks for a redraw of the frame
 * area 80 ms later, and these repeated redraws animate the bar and age the point lists.
 */
package com.valdanor.deliver.station.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.deliver.R;
import com.valdanor.deliver.station.FloatPoint;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ViewfinderView extends View {
    private static final int[] laserAlphas = {0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * Top edge of the light bar in view pixels. A value of 0 means the bar has not been placed
     * yet.
     */
    private int scanLinePos;
    Bitmap scanLightBitmap;
    private int scanSpeed = 10;
    private int laserColor;
    private String statusText = "请扫描站点的结算二维码";

    private Paint paint;
    private int maskColor;
    private Bitmap resultBitmap;
    private int resultColor;
    private int statusTextColor;
    private int pointColor;
    /**
     * Points collected since the last frame. onDraw replaces this list with an empty one whenever
     * it draws the points, so each point is drawn as a large dot only once.
     */
    private List<FloatPoint> points;
    /**
     * Points drawn large on the previous frame. The next frame draws them again as small dots,
     * then drops them.
     */
    private List<FloatPoint> prevPoints;
    /**
     * On-screen frame in view pixels. dialogFrameRect is the same-sized frame laid out against the
     * dialog width, and it is only used to compute point scale factors.
     */
    Rect frameRect;
    Rect dialogFrameRect;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int frameWidth = ScreenUtil.dip2px(290);
        // Centres the frame horizontally. For example, if dip2px(290) gives 870 on a
        // 1080-pixel-wide display, left is 105 and right is 975.
        int left = (ScreenUtil.getDisplayWidth(getContext()) - frameWidth) / 2;
        int top = ScreenUtil.dip2px(200);
        int right = left + frameWidth;
        int bottom = ScreenUtil.dip2px(490);
        frameRect = new Rect(left, top, right, bottom);

        int dialogFrameWidth = ScreenUtil.dip2px(290);
        int dialogLeft = (ScreenUtil.getDialogWidth() - dialogFrameWidth) / 2;
        int dialogRight = dialogLeft + dialogFrameWidth;
        int dialogTop = ScreenUtil.dip2px(200);
        int dialogBottom = ScreenUtil.dip2px(490);
        dialogFrameRect = new Rect(dialogLeft, dialogTop, dialogRight, dialogBottom);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        pointColor = resources.getColor(R.color.possible_result_points);
        statusTextColor = resources.getColor(R.color.status_text);
        points = new ArrayList<>(5);
        prevPoints = null;
        scanLightBitmap = BitmapFactory.decodeResource(resources, R.drawable.scan_light);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Both rects are package-visible and could be set to null elsewhere, and the scaling below
        // divides by the dialog rect's size.
        if (frameRect == null || dialogFrameRect == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The dim colour comes from the result colour once a result bitmap exists, otherwise from
        // the mask colour.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover the canvas outside the frame: the full width above it, left of it,
        // right of it starting one pixel past frame.right, and the full width below it starting
        // one pixel past frame.bottom.
        canvas.drawRect(0, 0, width, frameRect.top, paint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, paint);
        canvas.drawRect(frameRect.right + 1, frameRect.top, width, frameRect.bottom + 1, paint);
        canvas.drawRect(0, frameRect.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // The result bitmap is stretched to fill the frame and drawn at alpha 160 of 255.
            paint.setAlpha(0xA0);
            canvas.drawBitmap(resultBitmap, null, frameRect, paint);
        } else {
            drawCornerFrame(canvas, frameRect);
            drawStatusText(canvas, frameRect, width);
            drawScanLine(canvas, frameRect);

            // result points are scaled from the dialog frame into the on-screen frame
            float scaleX = frameRect.width() / (float) dialogFrameRect.width();
            // With the rects as the constructor builds them, both scales are 1.0. For example, a
            // 600px dialog frame mapped onto an 870px frame would give 1.45, so a point at x=100
            // lands at frameLeft+145.
            float scaleY = frameRect.height() / (float) dialogFrameRect.height();

            List<FloatPoint> currentPossible = points;
            List<FloatPoint> currentLast = prevPoints;
            int frameLeft = frameRect.left;
            int frameTop = frameRect.top;
            if (currentPossible.isEmpty()) {
                prevPoints = null;
            } else {
                // A fresh list takes new points while the captured list is drawn, and the captured
                // list becomes next frame's faint set.
                points = new ArrayList<>(5);
                prevPoints = currentPossible;
                paint.setAlpha(0xA0);
                paint.setColor(pointColor);
                // Drawing holds the list's own lock, so any code adding points has to lock the
                // same list for the two to exclude each other.
                synchronized (currentPossible) {
                    Iterator iterator = SafeCollections.iterator(currentPossible);
                    while (iterator.hasNext()) {
                        FloatPoint point = (FloatPoint) iterator.next();
                        canvas.drawCircle(frameLeft + (int) (point.getPosX() * scaleX), frameTop + (int) (point.getPosY() * scaleY), 6.0f, paint);
                    }
                }
            }
            // This is the previous set captured before the swap above, so it is still drawn on the
            // frame that clears prevPoints.
            if (currentLast != null) {
                paint.setAlpha(0x50);
                paint.setColor(pointColor);
                synchronized (currentLast) {
                    float radius = 3.0f;
                    Iterator iterator = SafeCollections.iterator(currentLast);
                    while (iterator.hasNext()) {
                        FloatPoint point = (FloatPoint) iterator.next();
                        canvas.drawCircle(frameLeft + (int) (point.getPosX() * scaleX), frameTop + (int) (point.getPosY() * scaleY), radius, paint);
                    }
                }
            }

            // Redraws only the frame plus a 6px margin, which matches the radius of the large
            // dots. The 80 ms delay paces the bar: 10px per redraw is about 125 px per second.
            postInvalidateDelayed(80L, frameRect.left - 6, frameRect.top - 6, frameRect.right + 6, frameRect.bottom + 6);
        }
    }

    /**
     * Draws a 2px white outline, then eight filled 15-by-45px bars, two per corner, forming
     * L-shaped brackets just outside the frame. The paint is left in FILL style, which the text
     * and dots drawn afterwards rely on.
     */
    private void drawCornerFrame(Canvas canvas, Rect frame) {
        int cornerBoxLength = 45;
        int borderWidth = 15;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(frame, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(frame.left - borderWidth, frame.top, frame.left, frame.top + cornerBoxLength, paint);
        canvas.drawRect(frame.left - borderWidth, frame.top - borderWidth, frame.left + cornerBoxLength, frame.top, paint);
        canvas.drawRect(frame.right, frame.top, frame.right + borderWidth, frame.top + cornerBoxLength, paint);
        canvas.drawRect(frame.right - cornerBoxLength, frame.top - borderWidth, frame.right + borderWidth, frame.top, paint);
        canvas.drawRect(frame.left - borderWidth, frame.bottom - cornerBoxLength, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.left - borderWidth, frame.bottom, frame.left + cornerBoxLength, frame.bottom + borderWidth, paint);
        canvas.drawRect(frame.right, frame.bottom - cornerBoxLength, frame.right + borderWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerBoxLength, frame.bottom, frame.right + borderWidth, frame.bottom + borderWidth, paint);
    }

    private void drawStatusText(Canvas canvas, Rect frame, int width) {
        paint.setColor(statusTextColor);
        paint.setTextSize(52);
        // The baseline sits 180px above the frame top, so the text clears the 15px corner
        // brackets.
        int y = frame.top - 180;
        int statusLength = (int) SafeFormatUtils.safeMeasureText(paint, statusText);
        int x = (width - statusLength) / 2;
        canvas.drawText(statusText, x, y, paint);
        String subStatusText = "";
        int subStatusLength = (int) SafeFormatUtils.safeMeasureText(paint, subStatusText);
        canvas.drawText(subStatusText, (width - subStatusLength) / 2, y + 60, paint);
    }

    /**
     * No redraw is requested here. The new text appears on the next scheduled redraw, which only
     * happens while no result bitmap is set.
     */
    public void setDrawStatusText(String statusText) {
        this.statusText = statusText;
    }

    private void drawScanLine(Canvas canvas, Rect frame) {
        int height = 30;
        int step = 10;
        // On the first call the bar is placed at the frame top before its first step.
        if (scanLinePos == 0) {
            scanLinePos = frame.top;
        }
        // restart from the top once the line passes the bottom of the frame
        if (scanLinePos >= frame.bottom) {
            scanLinePos = frame.top;
        } else {
            scanLinePos += step;
        }
        // The bar is 30px tall and can reach up to 30px below the frame on its last step. The
        // bitmap is stretched to the full frame width.
        Rect scanLineFrame = new Rect(frame.left, scanLinePos, frame.right, scanLinePos + height);
        canvas.drawBitmap(scanLightBitmap, null, scanLineFrame, paint);
    }
}
