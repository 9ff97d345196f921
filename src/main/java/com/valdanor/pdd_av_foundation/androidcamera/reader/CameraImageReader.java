/*
 * Turns images arriving on an ImageReader surface into ByteBufferFrame objects for a
 * FrameListener. Producers write into the Surface from getSurface, and each available image is
 * handled through the given handler's origin Handler. JPEG images are copied unchanged; other
 * formats are converted by a YuvImageReader, optionally cropped to the screen's aspect, and given
 * a smoothed timestamp before onFrame. It also records capture gaps, processing time and timestamp
 * gaps, and listener changes and close must run on the handler's looper thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.reader;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.error.RunningErrorAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.image.YuvImageReader;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferFrame;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;

public class CameraImageReader {

    // 图片源
    private final ImageReader imageReader;
    // YUV图像转换
    private YuvImageReader processor;
    /**
     * When null, images are acquired and closed without processing.
     */
    private FrameListener frameListener;
    // 线程处理
    private final PddHandler handler;
    // 传入参数
    private final boolean directMode;
    private final int width;
    private final int orientation;
    private final int imageFormat;
    private final int height;
    /**
     * The hash gives each instance a separate log tag.
     */
    private final String logTag = "CameraImageReader_" + SafeCollections.hashCode(this);
    //异常处理
    private RunningErrorAnalyzer errorCallback;
    private Context context;
    // 屏幕宽高
    private int displayWidth, displayHeight;
    //是否裁剪为屏幕比例
    private boolean enablePicFitScreen = false;
    // 采集性能监控指标
    private long maxCaptureGap = 0, maxProcessCost = 0, maxTimestampGap = 0, startTimeNs = 0, lastFrameTimeNs = 0, lastPtsNs = 0, startPtsNs = 0;
    // 左右镜像
    private boolean mirrorHorizontal = false;
    //平滑pts参数
    private static int sampleWindow = 30; // 采样窗口（帧数）
    /**
     * Holds offsets of the clock minus the image timestamp until sampleWindow is reached; the list
     * is never cleared, so calibration runs once per reader.
     */
    private LinkedList<Long> frameIntervals = new LinkedList<Long>();
    private long averageInterval = 0;
    private boolean intervalCalibrated = false;
    /**
     * The calibrated timestamp is used only when it is later than this previous result; otherwise
     * the current clock is returned.
     */
    private long lastResultNs = 0;
    // 平均耗时
    private long totalCostNs = 0;
    /**
     * Counts frames that went through smoothing; JPEG frames are not counted.
     */
    private long frameCount = 0;

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            final Image image;

            // acquireLatestImage closes older pending images, so with a queue of 2 a slow consumer
            // skips frames instead of stalling the reader.
            image = imageReader.acquireLatestImage();
            // Returns null when no new image is available.
            if (image == null) {
                return;
            }
            final ByteBufferFrame frame;
            if (frameListener != null) {
                if (imageReader.getImageFormat() == ImageFormat.JPEG) {
                    // Copies plane 0 into its own direct buffer so the frame does not depend on
                    // the Image, which is closed below; its timestamp is the clock, with no
                    // smoothing or stats.
                    final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    final ByteBuffer buf = ByteBuffer.allocateDirect(buffer.remaining());
                    buf.put(buffer);
                    // Rewinds after put() so consumers read from position 0.
                    buf.rewind();
                    frame = new ByteBufferFrame(
                            4,
                            buf,
                            image.getWidth(),
                            image.getHeight(),
                            orientation,
                            SystemClock.elapsedRealtime() * 1000000
                    );
                } else {
                    try {
                        // On failure the image is closed here, because the return skips the close
                        // at the end, and onOomFrame is reported.
                        processor.fillFromImage(image, mirrorHorizontal);
                    } catch (Throwable t) {
                        Logger2.e(logTag, "read fail:" + Log.getStackTraceString(t));
                        image.close();
                        if (errorCallback != null) {
                            errorCallback.onOomFrame();
                        }
                        return;
                    }
                    updateFrameStats(image);
                    // Before calibration, smoothTimestamp returns a clock reading taken just after
                    // this one, so totalCostNs grows by about zero per frame.
                    long oldPtsNs = SystemClock.elapsedRealtime() * 1000000;
                    //进行画面平滑的方式
                    long newPtsNs = smoothTimestamp(image.getTimestamp());
                    totalCostNs += newPtsNs - oldPtsNs;
                    ++frameCount;
                    // 统计处理耗时
                    long t = System.currentTimeMillis();
                    if (directMode) {
                        frame = new ByteBufferFrame(
                                1,
                                processor.getConvertedBuffer(),
                                processor.getWidth(),
                                processor.getHeight(),
                                orientation,
                                newPtsNs
                        );
                        frame.setBufferToken(processor.getBufferToken());
                    } else {
                        //是否进行图像裁剪
                        if (enablePicFitScreen && displayWidth > 0 && displayHeight > 0) {
                            CameraUtils.CropRect rect = CameraUtils.computeCropRect(orientation, processor.getWidth(), processor.getHeight(), displayWidth, displayHeight);
                            byte[] data = CameraUtils.cropNv21(processor.getConvertedBytes(), processor.getWidth(), processor.getHeight(), rect.left, rect.top, rect.width, rect.height);
                            frame = new ByteBufferFrame(
                                    1,
                                    data,
                                    rect.width,
                                    rect.height,
                                    orientation,
                                    newPtsNs
                            );
                        } else {
                            frame = new ByteBufferFrame(
                                    1,
                                    processor.getConvertedBytes(),
                                    processor.getWidth(),
                                    processor.getHeight(),
                                    orientation,
                                    newPtsNs
                            );
                        }
                    }
                    maxProcessCost = Math.max(maxProcessCost, System.currentTimeMillis() - t);
                }
                // Delivered on the handler thread; the image is closed right after onFrame
                // returns.
                frameListener.onFrame(frame);
            }
            image.close();
        }
    };

    /*
     * 计算出第二轮正真的均值
     * */
    private long smoothTimestamp(long ptsNs) {
        // Milliseconds times 1,000,000, so the value is in nanoseconds with millisecond
        // resolution.
        long currentDisplayNs = SystemClock.elapsedRealtime() * 1000000;
        if (intervalCalibrated) {
            // 第二阶段：校准
            long newPtsNs = ptsNs + averageInterval;
            if (newPtsNs > lastResultNs) {
                currentDisplayNs = newPtsNs;
            }
        } else {
            frameIntervals.add(currentDisplayNs - ptsNs);
            if (SafeCollections.size(frameIntervals) >= sampleWindow) {
                // 计算出微调帧上下标
                Collections.sort(frameIntervals);
                // With a window of 30, begin = (int)6.5 = 6 and end = (int)21.5 = 21, so the 16
                // sorted middle offsets are averaged.
                int begin = Math.max((int) (sampleWindow * 0.25 - 1), 0);
                int end = Math.max((int) (sampleWindow * 0.75 - 1), 0);
                // 过滤去掉低于低位数和高位数的部分，求平均数
                long sum = 0;
                for (int i = begin; i <= end; ++i) {
                    sum += NullUnboxGuard.unboxLong(SafeCollections.get(frameIntervals, i));
                }
                averageInterval = sum / (end - begin + 1);
                intervalCalibrated = true;
            }
        }
        lastResultNs = currentDisplayNs;
        return currentDisplayNs;
    }

    /**
     * The first call sets both baselines to the current values, so the first gaps are 0.
     */
    private void updateFrameStats(Image image) {
        if (startTimeNs == 0) {
            startTimeNs = SystemClock.elapsedRealtime() * 1000000;
            lastFrameTimeNs = startTimeNs;
        }
        if (startPtsNs == 0) {
            startPtsNs = image.getTimestamp();
            lastPtsNs = startPtsNs;
        }
        // Both terms are in milliseconds: the clock now minus the last frame's nanoseconds divided
        // by 1,000,000.
        maxCaptureGap = Math.max(maxCaptureGap, SystemClock.elapsedRealtime() - lastFrameTimeNs / 1000000);
        lastFrameTimeNs = SystemClock.elapsedRealtime() * 1000000;
        // Gap between consecutive image timestamps, in milliseconds.
        maxTimestampGap = Math.max(maxTimestampGap, (image.getTimestamp() - lastPtsNs) / 1000000);
        lastPtsNs = image.getTimestamp();
    }

    public CameraImageReader(Context context, int width, int height, int orientation, int format, PddHandler handler, boolean directMode
            , boolean enablePicFitScreen, RunningErrorAnalyzer errorCallback, boolean mirrorHorizontal) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.imageFormat = format;
        this.handler = handler;
        this.directMode = directMode;
        // At most 2 images can be held at once; see acquireLatestImage above.
        this.imageReader = ImageReader.newInstance(width, height, format, 2);
        Logger2.i("CameraImageReader", "CameraImageReader: width=%d, height=%d, format=%d", width, height, format);
        imageReader.setOnImageAvailableListener(this.imageListener, handler.getOriginHandler());
        this.processor = new YuvImageReader(this.directMode);
        // The display size is read once, when the reader is built.
        displayWidth = CameraUtils.getDisplayWidth(context);
        displayHeight = CameraUtils.getDisplayHeight(context);
        this.enablePicFitScreen = enablePicFitScreen;
        this.errorCallback = errorCallback;
        this.mirrorHorizontal = mirrorHorizontal;

        Logger2.i(logTag, "enablePicFitScreen: " + enablePicFitScreen + " displayWidth: " + displayWidth + " displayHeight: " + displayHeight);
    }

    /**
     * Must run on the handler's looper thread, otherwise checkThread throws IllegalStateException.
     */
    public void setFrameListener(FrameListener l) {
        checkThread();
        frameListener = l;
    }

    public void removeFrameListener() {
        checkThread();
        frameListener = null;
    }

    /**
     * Not thread-checked; this is the Surface producers write images into.
     */
    public Surface getSurface() {
        return imageReader.getSurface();
    }

    /**
     * Closes the ImageReader, under the same thread rule as listener changes.
     */
    public void close() {
        checkThread();
        imageReader.close();
    }

    /**
     * Compares the caller with the thread of handler.getLooper().
     */
    private void checkThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
