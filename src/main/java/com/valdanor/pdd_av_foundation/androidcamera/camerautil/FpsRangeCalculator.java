/*
 * Holds a camera's supported preview frame-rate ranges and picks ranges from them. Each range is
 * stored as a PreviewResolution whose width is the lower bound and whose height is the upper
 * bound, both in thousandths of a frame per second. One of the two update methods must run first,
 * taking Camera1 parameters or Camera2 characteristics. Each of them clears the shared list,
 * refills it and sorts it with Collections.sort. The find methods and getMaxFps then read that
 * list, and two limits loaded from config at construction constrain findClosestFpsRange.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camerautil;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.Range;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.image.PreviewResolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FpsRangeCalculator {
    /**
     * Shared by every method and emptied at the start of each update, so a null input leaves it
     * empty.
     */
    private List<PreviewResolution> fpsRanges;
    /**
     * Largest lower bound, in thousandths of fps, that findClosestFpsRange will return; the config
     * default string is "15000".
     */
    private int minFpsThreshold;
    /**
     * A lower bound at or below this value (default "10000") cannot replace an earlier candidate
     * in findClosestFpsRange.
     */
    private int minFpsFloor;

    public FpsRangeCalculator() {
        fpsRanges = new ArrayList<>();

        String minFpsThreshConfig = ConfigServiceProxy.getInstance().getConfiguration("camera.fps_range_min_thresh", "15000");
        minFpsThreshold = IntConfigParser.parseInt(minFpsThreshConfig, 15000);

        String minFpsFloorConfig = ConfigServiceProxy.getInstance().getConfiguration("camera.fps_range_min_thresh_floor", "10000");
        minFpsFloor = IntConfigParser.parseInt(minFpsFloorConfig, 10000);
    }

    public void updateFromParameters(Camera.Parameters parameters) {
        fpsRanges.clear();
        if (parameters == null) {
            return;
        }

        try {
            List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
            if (fpsList == null || fpsList.isEmpty()) {
                return;
            }

            for (int[] range : fpsList) {
                // Arrays with fewer than two values are skipped instead of ending the loop.
                if (range.length < 2) {
                    continue;
                }

                PreviewResolution resolution = new PreviewResolution(
                        SafeCollections.getInt(range, 0),
                        SafeCollections.getInt(range, 1));

                Logger2.info("CameraFpsCalculator", "camera 1 supported range " + resolution);
                fpsRanges.add(resolution);
            }

            // Order comes from PreviewResolution's own comparison; getMaxFps and the last fallback
            // of findMatchingFpsRange both read index 0 after this.
            Collections.sort(fpsRanges);
        } catch (Exception e) {
            // After an exception the list keeps whatever was added before it, and is not sorted if
            // the failure came before the sort.
            Logger2.error("CameraFpsCalculator", "init error: " + Log.getStackTraceString(e));
        }
    }

    public void updateFromCharacteristics(CameraCharacteristics characteristics) {
        fpsRanges.clear();
        if (characteristics == null) {
            return;
        }

        try {
            Range<Integer>[] supportedRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (supportedRanges != null) {
                for (Range<Integer> range : supportedRanges) {
                    // Camera2 reports whole frames per second, so values are scaled to the Camera1
                    // units: 30 becomes 30000.
                    PreviewResolution camera2range = new PreviewResolution(range.getLower() * 1000,
                            range.getUpper() * 1000);

                    Logger2.info("CameraFpsCalculator", "camera 2 supported range " + camera2range);
                    fpsRanges.add(camera2range);
                }
            }
            Collections.sort(fpsRanges);
        } catch (Exception e) {
            Logger2.error("CameraFpsCalculator", "init error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Tries a fixed range first, whose bounds both equal mainFps*1000 (for 30 that is
     * [30000,30000]). Failing that, it takes any range whose upper bound matches. Failing both, it
     * returns the first sorted entry, or null when the list is empty.
     */
    public PreviewResolution findMatchingFpsRange(int mainFps) {
        Iterator<PreviewResolution> iterator = SafeCollections.iterator(fpsRanges);
        while (iterator.hasNext()) {
            PreviewResolution preview = iterator.next();

            if (preview.getHeight() == mainFps * 1000 && preview.getHeight() == preview.getWidth()) {
                Logger2.info("CameraFpsCalculator", "getMatchestFpsRange find matchest fps: "
                        + preview.getHeight());
                return preview;
            }
        }

        iterator = SafeCollections.iterator(fpsRanges);
        while (iterator.hasNext()) {
            PreviewResolution preview = iterator.next();

            if (preview.getHeight() == mainFps * 1000) {
                Logger2.info("CameraFpsCalculator", "getMatchestFpsRange find fps: " + preview.getHeight());
                return preview;
            }
        }

        if (!fpsRanges.isEmpty()) {
            return SafeCollections.get(fpsRanges, 0);
        }
        return null;
    }

    /**
     * Among ranges whose upper bound is targetFps*1000, the first match is taken outright, and a
     * later one replaces it only if its lower bound is not larger and is above minFpsFloor. With
     * the defaults and target 30, [15000,30000] then [7000,30000] keeps 15000 and returns
     * [15000,30000]. In the reverse order it keeps 7000 instead.
     */
    public PreviewResolution findClosestFpsRange(int targetFps) {
        int minIndex = -1;
        Iterator<PreviewResolution> iterator = SafeCollections.iterator(fpsRanges);
        while (iterator.hasNext()) {
            PreviewResolution preview = iterator.next();

            if (preview.getHeight() == targetFps * 1000) {
                if (minIndex == -1 || (minIndex >= preview.getWidth() && preview.getWidth() > minFpsFloor)) {
                    minIndex = preview.getWidth();
                }
            }
        }

        // minIndex -1 means nothing matched; a lower bound above minFpsThreshold, such as 20000
        // with the default, is also rejected with null.
        if (minIndex <= 0 || minIndex > minFpsThreshold) {
            return null;
        }
        return new PreviewResolution(minIndex, targetFps * 1000);
    }

    /**
     * Upper bound of the first sorted entry in thousandths of fps, or -1 when there are no ranges.
     */
    public int getMaxFps() {
        if (!fpsRanges.isEmpty()) {
            PreviewResolution maxRange = SafeCollections.get(fpsRanges, 0);
            if (maxRange != null) {
                return maxRange.getHeight();
            }
        }
        return -1;
    }
}
