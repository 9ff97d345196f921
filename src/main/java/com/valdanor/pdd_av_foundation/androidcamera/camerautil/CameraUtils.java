/*
 * Static camera helpers: shared size lists, preview-size selection, screen-size lookup, camera-id
 * choice, NV21 cropping and crop-rectangle layout. chooseSizeAndReport calls chooseClosestSize,
 * which runs findMatchingSize once per aspect-ratio tolerance, loosest last, and then reports
 * picks whose area is far above the target. getRealScreenSize depends on isLongScreen, which
 * computes its answer once and caches it in two volatile flags. cropNv21 and computeCropRect both
 * keep offsets and sizes on multiples of 4.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camerautil;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CameraUtils {
    /**
     * Filled only by the synchronized setters below, which store the caller's list reference as
     * is; nothing in this class reads these lists.
     */
    public static List<Size> previewSizes;
    public static List<Size> pictureSizes;
    public static List<Size> videoSizes;
    public static List<Size> recordSizes;
    public static List<Size> rawSizes;
    public static List<Size> analysisSizes;
    public static List<Size> liveSizes;
    public static List<Size> cropSizes;

    /**
     * Cache for isLongScreen: displayReady turns true on the first call, and longScreen then
     * answers every later call, including a false cached below API 21.
     */
    private volatile static boolean displayReady = false;
    private volatile static boolean longScreen = false;

    /**
     * Percent of the target area above which chooseSizeAndReport reports a pick. It is read once
     * at class load from the config key, with 180 as the default passed to the parser.
     */
    private static final int areaPercentThresh = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.area_over_percent_thresh", String.valueOf(180)), 180);
    private static HashMap<String, Long> lastReportTimes = new HashMap<>();

    public static synchronized void setPreviewSizes(List<Size> previewSizes) {
        CameraUtils.previewSizes = previewSizes;
    }

    public static synchronized void setPictureSizes(List<Size> displayRatios) {
        CameraUtils.pictureSizes = displayRatios;
    }

    public static synchronized void setVideoSizes(List<Size> ratios) {
        CameraUtils.videoSizes = ratios;
    }

    public static synchronized void setRecordSizes(List<Size> recordRatios) {
        CameraUtils.recordSizes = recordRatios;
    }

    public static synchronized void setRawSizes(List<Size> rawSizes) {
        CameraUtils.rawSizes = rawSizes;
    }

    public static synchronized void setAnalysisSizes(List<Size> analysisSizes) {
        CameraUtils.analysisSizes = analysisSizes;
    }

    public static synchronized void setLiveSizes(List<Size> liveSizes) {
        CameraUtils.liveSizes = liveSizes;
    }

    public static synchronized void setCropSizes(List<Size> cropSizes) {
        CameraUtils.cropSizes = cropSizes;
    }

    /**
     * Picks with chooseClosestSize, then compares the pick's area with the area of height; the +1
     * in the divisor prevents division by zero. Example: 1920x1080 against 1280x720 gives
     * 207360000 / 921601 = 224 percent, above the default 180, so a big-size event is reported.
     * Only for the three listed scenes is the pick swapped for the candidate nearest 100 percent,
     * and that swapped size is what is returned.
     */
    public static Size chooseSizeAndReport(List<Size> sizes, Size width, Size height, String scene) {
        Size picked = chooseClosestSize(sizes, width, height);
        boolean isReportScene = scene != null && (SafeCollections.equal("pdd_live_publish", scene) || SafeCollections.equal("pdd_capture", scene) || SafeCollections.equal("merchant", scene));

        if(picked != null) {
            int percentage = picked.getWidth() * picked.getHeight() * 100 / (height.getHeight() * height.getWidth() + 1);
            if (percentage > areaPercentThresh) {
                StringBuilder sizeList = new StringBuilder();
                // Lists every non-null candidate as "WxH,". In report scenes it moves to any
                // candidate whose percent is strictly closer to 100, so on a tie the earlier one
                // stays.
                Iterator<Size> sizeIterator = SafeCollections.iterator(sizes);
                while (sizeIterator.hasNext()) {
                    Size size = sizeIterator.next();
                    if (size != null) {
                        sizeList.append(size.getWidth() + "x" + size.getHeight() + ",");
                        if (isReportScene) {
                            int tmp = size.getWidth() * size.getHeight() * 100 / (height.getHeight() * height.getWidth() + 1);
                            if (Math.abs(tmp - 100) < Math.abs(percentage - 100)) {
                                picked = size;
                                percentage = tmp;
                            }
                        }
                    }
                }
                String sizeListStr = sizeList.toString();
                HashMap<String, String> tags = new HashMap<>();
                HashMap<String, Float> values = new HashMap<>();
                SafeCollections.put(tags, "size_list", sizeListStr);
                // area_diff is the final percent over 100, so 224 is reported as 2.24.
                if (isReportScene) {
                    SafeCollections.put(tags, "preview_size", picked.getWidth() + "x" + picked.getHeight());
                    SafeCollections.put(values, "area_diff", Float.valueOf(percentage / 100f));
                }
                CameraReporter.reportBigSizeEvent(tags, values);
            }
        }
        return picked;
    }

    /**
     * The target shape comes from height as width over height, while width supplies the dimensions
     * to approach. Thresholds are tried from tight to loose with size comparison on, stopping at
     * the first match, and a last pass at 0.5 drops the size check. Example: for a 0.5625 target,
     * 1440x1080 has ratio 0.75, a difference of 0.1875, so it can only match at the 0.2 step.
     */
    public static Size chooseClosestSize(List<Size> sizes, Size width, Size height) {
        float widthRaw = 1.0f * height.getWidth() / height.getHeight();
        // 比例差最小的分辨率优先，如果没找到，依次放宽比例限制再找
        float[] ratioThresholds = {0.05f, 0.12f, 0.15f, 0.2f, 0.5f};
        // 尺寸尽量接近
        Size result = null;
        for (int i = 0; i < ratioThresholds.length; i++) {
            result = findMatchingSize(SafeCollections.getFloat(ratioThresholds, i), sizes, widthRaw, width, true);
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            result = findMatchingSize(0.5f, sizes, widthRaw, width, false);
        }
        return result;
    }

    /**
     * Each size is normalized to short side over long side so its orientation does not matter. A
     * candidate qualifies when its ratio is within the threshold and, if compareSize is set, its
     * short and long sides are no farther from width.getWidth() and width.getHeight() than the
     * current best. When a candidate qualifies, its distances become the new bounds. Because the
     * check uses <=, a later equally close size replaces an earlier one, but one with the same
     * sides as the current result, such as the same size rotated, is skipped.
     */
    public static Size findMatchingSize(float ratioDiffThreshold, List<Size> sizes, float widthRaw, Size width, boolean compareSize) {
        float widthDiff = Float.MAX_VALUE;
        float heightDiff = Float.MAX_VALUE;
        float width_;
        float height_;
        Size result = null;
        Iterator<Size> iterator = SafeCollections.iterator(sizes);
        while (iterator.hasNext()) {
            Size size = iterator.next();
            if (size != null) {
                height_ = Math.max(size.getHeight(), size.getWidth());
                width_ = Math.min(size.getHeight(), size.getWidth());
                float resolutionRatio = width_ / height_;
                boolean condition = true;
                if (compareSize) {
                    condition &= Math.abs(width_ - width.getWidth()) <= widthDiff
                            && Math.abs(height_ - width.getHeight()) <= heightDiff;
                }
                if (Math.abs(resolutionRatio - widthRaw) < ratioDiffThreshold
                        && condition) {
                    if (result == null
                            || Math.min(size.getWidth(), size.getHeight()) != Math.min(result.getWidth(), result.getHeight())
                            || Math.max(size.getWidth(), size.getHeight()) != Math.max(result.getWidth(), result.getHeight())) {
                        widthDiff = Math.abs(width_ - width.getWidth());
                        heightDiff = Math.abs(height_ - width.getHeight());
                        result = size;
                    } else {
                        Logger2.debug("CameraUtils", "ignore size:%d*%d", size.getHeight(), size.getWidth());
                        continue;
                    }
                }
                Logger2.debug("CameraUtils", "retrieveCameraParams" + size);
            }
        }
        return result;
    }

    /**
     * Pixel size from the resources' DisplayMetrics; used directly when the screen is not long.
     */
    public static Size getScreenSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * On screens isLongScreen marks as tall, returns Display.getRealSize, which includes areas
     * such as system bars. If the screen is not tall or the window service is null, it falls back
     * to getScreenSize.
     */
    public static Size getRealScreenSize(Context context) {
        if (isLongScreen(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WindowManager windowManager;
                windowManager = (WindowManager) SensitiveApiGuard.getSystemService(context, "window");
                if (windowManager != null) {
                    Display display = windowManager.getDefaultDisplay();
                    Point realSize = new Point();
                    display.getRealSize(realSize);
                    return new Size(realSize.x, realSize.y);
                }
            }
        }
        return getScreenSize(context);
    }

    /**
     * Synchronized so only the first caller computes and stores the answer. The real size is
     * ordered short side first so rotation does not matter. A long-to-short ratio of at least 1.97
     * counts as long: 1080x2340 gives 2.17 and is long, 1080x1920 gives 1.78 and is not. If the
     * window service is null, false is cached.
     */
    private static synchronized boolean isLongScreen(Context context) {
        if (displayReady) {
            return longScreen;
        }

        displayReady = true;
        longScreen = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        WindowManager windowManager = (WindowManager) SensitiveApiGuard.getSystemService(context, "window");
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);
            float realWidth;
            float realHeight;
            if (realSize.x < realSize.y) {
                realWidth = realSize.x;
                realHeight = realSize.y;
            } else {
                realWidth = realSize.y;
                realHeight = realSize.x;
            }

            if (realHeight / realWidth >= 1.97f) {
                longScreen = true;
            }
        }

        return longScreen;
    }

    /**
     * Returns the first id whose LENS_FACING is back when option is 0 and front for any other
     * option, paired with that facing. With no match it falls back to the first listed id and its
     * facing. On failure it returns a null id with a code in the second slot: 42 below API 21, 43
     * for an empty id list, 44 when the fallback reports no facing, 45 for any thrown Exception or
     * Error.
     */
    public static Pair<String, Integer> chooseCameraId(CameraManager manager, int option) {
        Logger2.info("CameraUtils", "chooseCameraId");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger2.error("CameraUtils", "chooseCameraId but os lt 21");
            return new Pair<>(null, 42);
        } else {
            String id = null;
            try {
                String[] deviceIds = manager.getCameraIdList();
                if(deviceIds.length == 0) {
                    Logger2.error("CameraUtils","getCameraIdList length = 0");
                    return new Pair<>(null, 43);
                }
                String CameraIdList = Arrays.toString(deviceIds);
                Logger2.info("CameraUtils", " prefer: %d, CameraIdList: %s", option , CameraIdList);
                int matchFacing = option == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
                for(String deviceId:deviceIds) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(deviceId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if(facing != null && matchFacing == facing) {
                        Logger2.info("CameraUtils", "chooseCameraId: %s" , deviceId);
                        return new Pair<>(deviceId, facing);
                    }
                }
                // 没有匹配的相机，取第一个
                id = deviceIds[0];
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null) {
                    return new Pair<>(null, 44);
                }
                Logger2.info("CameraUtils", "choose first CameraId: %s", id);
                return new Pair<>(id, facing);
            } catch (Exception e) {
                Logger2.error("CameraUtils", "chooseCameraId fail exception: ", e);
                return new Pair<>(null, 45);
            } catch (Error e) {
                Logger2.error("CameraUtils", "chooseCameraId fail error: %s", e);
                return new Pair<>(null, 45);
            }
        }
    }

    /*
    对NV21数据进行裁切
    @param input nv21数据
    @param inputWidth 输入数据的宽
    @param inputHeight 输入数据的高
    @param startX 剪裁区域开始点的x坐标
    @param startY 剪裁区域开始点的y坐标
    @param cropWidth 剪裁后的宽度
    @param cropHeight 剪裁后的高度
     */
    public static byte[] cropNv21(byte[] input, int inputWidth, int inputHeight, int startX, int startY, int cropWidth, int cropHeight) {
        // Expects NV21: a Y plane of inputWidth*inputHeight bytes, followed by one interleaved VU
        // row for every two Y rows. Returns null if the requested area leaves the input. The check
        // runs before alignment, and alignment only moves the start and size down, so the aligned
        // area stays inside.
        long startTime = SystemClock.elapsedRealtime();
        //判断示例是否合法，是否在input数组内
        if (startX > inputWidth || startY > inputHeight || startX + cropWidth > inputWidth || startY + cropHeight > inputHeight) {
            return null;
        }
        //如果输入不是宽是4的倍数，需要适当调整，丢掉最后面几个
        startX = (startX / 4) * 4;
        startY = (startY / 4) * 4;
        cropWidth = (cropWidth / 4) * 4;
        cropHeight = (cropHeight / 4) * 4;
        //存放切割后的结果
        byte[] output = new byte[3 * cropWidth * cropHeight / 2];
        //y和uv部分在java数组中铺开后是分段：for(int i = y部分首地址 ;i < uv部分首地址 ; i++){...} ，所以反而每次tempStartUvBase要重新算*/
        int tempStartYBase, tempOutYBase, tempStartUvBase, tempOutUvBase;
        //循环是要把那一部分搬运到newBuff，而不是抠在原buff中
        for (int i = startY; i < startY + cropHeight; i++) {
            tempStartYBase = i * inputWidth;
            tempOutYBase = (i - startY) * cropWidth;
            System.arraycopy(input, tempStartYBase + startX, output, tempOutYBase, cropWidth);
            // Two Y rows share one chroma row, so only even rows copy one. Input chroma row i/2
            // starts after the whole Y plane and goes to output chroma row (i-startY)/2. Its
            // cropWidth bytes hold cropWidth/2 VU pairs starting at startX.
            if (i % 2 == 0) {
                tempStartUvBase = inputWidth * inputHeight + (i >> 1) * inputWidth + startX;
                tempOutUvBase = cropWidth * cropHeight + ((i - startY) >> 1 ) * cropWidth;
                System.arraycopy(input, tempStartUvBase, output, tempOutUvBase, cropWidth);
            }
        }
        return output;
    }

    /*
        * 计算裁剪区域信息
     */
    public static CropRect computeCropRect(int roundRotation, int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight){
        // At 90 or 270 degrees the preview's width and height are swapped before fitting. If the
        // surface is strictly larger in both dimensions, the rectangle is the preview's own size.
        // Otherwise it is the largest rectangle with the preview's shape that fits inside the
        // surface. Example at 90: surface 1080x1800 with preview 1920x1080 has ratio 1.78;
        // 1800/1.78 = 1012, which is less than 1080, so the rectangle is 1012x1800 at left 34, top
        // 0.
        int surfaceViewWidth;
        int surfaceViewHeight;
        int left, top;
        if(roundRotation == 90|| roundRotation == 270) {
            float previewWidthHeightRatio = 0.0f;
            float coverSurfaceViewRatio = 0.0f;
            if(surfaceWidth > previewHeight&&surfaceHeight > previewWidth) {
                coverSurfaceViewRatio = 1.0f;
                surfaceViewHeight = previewWidth;
                surfaceViewWidth = previewHeight;
            }else {
                previewWidthHeightRatio = (float) previewWidth / previewHeight;
                if(((int)(surfaceHeight * 1.0f / previewWidthHeightRatio)) >= surfaceWidth) {
                    coverSurfaceViewRatio = previewWidthHeightRatio;
                    surfaceViewHeight = (int)(surfaceWidth * coverSurfaceViewRatio);
                    surfaceViewWidth = surfaceWidth;
                }else {
                    coverSurfaceViewRatio = 1.0f / previewWidthHeightRatio;
                    surfaceViewWidth = (int)(surfaceHeight * coverSurfaceViewRatio);
                    surfaceViewHeight = surfaceHeight;
                }
            }
        }else {
            // Same fit for 0 and 180 degrees, with the preview's height over width as the shape.
            float previewHeightWidthRatio = 0.0f;
            float coverSurfaceViewRatio = 0.0f;
            if(surfaceWidth > previewWidth&&surfaceHeight > previewHeight) {
                coverSurfaceViewRatio = 1.0f;
                surfaceViewHeight = previewHeight;
                surfaceViewWidth = previewWidth;
            }else {
                previewHeightWidthRatio = (float) previewHeight / previewWidth;
                if(((int)(surfaceHeight * 1.0f / previewHeightWidthRatio)) >= surfaceWidth) {
                    coverSurfaceViewRatio = previewHeightWidthRatio;
                    surfaceViewHeight = (int)(surfaceWidth * coverSurfaceViewRatio);
                    surfaceViewWidth = surfaceWidth;
                }else {
                    coverSurfaceViewRatio = 1.0f / previewHeightWidthRatio;
                    surfaceViewWidth = (int)(surfaceHeight * coverSurfaceViewRatio);
                    surfaceViewHeight = surfaceHeight;
                }
            }

        }

        // Snaps each side to a nearby multiple of 4, testing +1, -1, +2, -2 in that order, so a
        // remainder of 2 rounds up: 1013 becomes 1012 and 1014 becomes 1016.
        if(surfaceViewHeight % 4 != 0) {
            if((surfaceViewHeight + 1) % 4 == 0) {
                surfaceViewHeight = surfaceViewHeight + 1;
            }else if((surfaceViewHeight - 1) % 4 == 0) {
                surfaceViewHeight = surfaceViewHeight - 1;
            }else if((surfaceViewHeight + 2) % 4 == 0) {
                surfaceViewHeight = surfaceViewHeight + 2;
            }else if((surfaceViewHeight - 2) % 4 == 0) {
                surfaceViewHeight = surfaceViewHeight - 2;
            }
        }
        if(surfaceViewWidth % 4 != 0) {
            if((surfaceViewWidth + 1) % 4 == 0) {
                surfaceViewWidth = surfaceViewWidth + 1;
            }else if((surfaceViewWidth - 1) % 4 == 0) {
                surfaceViewWidth = surfaceViewWidth - 1;
            }else if((surfaceViewWidth + 2) % 4 == 0) {
                surfaceViewWidth = surfaceViewWidth + 2;
            }else if((surfaceViewWidth - 2) % 4 == 0) {
                surfaceViewWidth = surfaceViewWidth - 2;
            }
        }
        // Centers the rectangle in the surface; integer division drops an odd leftover pixel.
        left = (surfaceWidth - surfaceViewWidth) / 2;
        top = (surfaceHeight - surfaceViewHeight) / 2;
        return new CameraUtils.CropRect(left, top, surfaceViewWidth, surfaceViewHeight);
    }
    /**
     * Mutable result of computeCropRect: offsets inside the surface plus the aligned width and
     * height.
     */
    public static class CropRect {
        public int left = 0;
        public int top = 0;
        public int width = 0;
        public int height = 0;

        public CropRect(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Logs and returns 0 for a null context; otherwise returns the pixel width from
     * DisplayMetrics.
     */
    public static int getDisplayWidth(Context context) {
        if (context == null) {
            Logger2.error("CameraUtils", "getDisplayWidth");
            return 0;
        }
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * Same as getDisplayWidth but for height, also returning 0 for a null context.
     */
    public static int getDisplayHeight(Context context) {
        if (context == null) {
            Logger2.error("CameraUtils", "getDisplayHeight");
            return 0;
        }
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Linear scan that returns true at the first element equal to scale; a null or empty array
     * gives false.
     */
    public static boolean containsValue(int[] scaleArr, int scale) {
        if (scaleArr == null) {
            return false;
        }
        for (int i = 0; i < scaleArr.length; i++) {
        if (SafeCollections.getInt(scaleArr, i) == scale) {
                return true;
            }
        }
        return false;
    }
}
