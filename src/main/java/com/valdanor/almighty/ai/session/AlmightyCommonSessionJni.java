/*
 * Declares the Java side of a native inference session and the state that session subclasses keep.
 * onInit returns a long handle, and the instance natives take it as their first argument, so
 * onInit must come before feeding inputs, running, reading outputs and destroying. The static
 * natives need no handle. paramMap and resultMap are concurrent maps shared with subclasses, and
 * the scene code tables are static and are filled once when the class loads.
 */
package com.valdanor.almighty.ai.session;

import android.graphics.Bitmap;

import com.valdanor.almighty.service.ai.config.AiMode;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AlmightyCommonSessionJni {
    /**
     * Returns the long handle that the per-session natives below take as their first argument.
     */
    protected native long onInit(int[] deviceInfo,
                                 String[] modelIdAndVer,
                                 int[] modelInitOption,
                                 String experiment,
                                 String libType,
                                 String abiType,
                                 int openclFeature,
                                 int openclMajorVer,
                                 int minCVer,
                                 int maxCVer,
                                 int maxKernelSize,
                                 String cPkgName,
                                 String cPkgVer);

    /**
     * Takes the handle from onInit and returns an int status rather than a new handle.
     */
    protected native int onInitOptional(long baseHandle,
                                        String[] modelIdAndVer,
                                        String experiment,
                                        String libType,
                                        String abiType,
                                        int openclFeature,
                                        int openclMajorVer,
                                        int minCVer,
                                        int maxCVer,
                                        int maxKernelSize,
                                        String cPkgName,
                                        String cPkgVer);
    /**
     * Static, so it can be called before any session handle exists.
     */
    protected static native boolean setOpenclProgramBinariesDirNative(String clCacheDir);

    protected static native boolean preloadNative(int[] modelInitOption);

    /**
     * Static query that takes the same model description as onInit, without the device info and
     * init options, and needs no handle.
     */
    protected static native int getModelStatus(String[] modelIdAndVer,
                                               String experiment,
                                               String libType,
                                               String abiType,
                                               int openclFeature,
                                               int openclMajorVer,
                                               int minCVer,
                                               int maxCVer,
                                               int maxKernelSize,
                                               String cPkgName,
                                               String cPkgVer);

    protected native boolean onDestroy(long baseHandle);

    protected native boolean onDestroyOptional(long baseHandle, String stage);

    protected native int setScene(long baseHandle, int scene);

    protected native int setMode(long baseHandle, int mode);

    protected native int setExperiment(long baseHandle, String experiment);

    protected native int setParam(long baseHandle, String objStr);

    protected native boolean feedYuv(long handle, String inputName, byte[] input, int[] inputShape, int inputFormat, int channelSeq, boolean swapRb, boolean mirror);

    protected native boolean feedRgba(long handle, String inputName, Bitmap bitmap, int[] inputShape);

    protected native boolean feedRgbaResize(long handle, String inputName, Bitmap bitmap, int[] inputShape, int resizedWidth, int resizedHeight);

    protected native boolean feedYuvResize(long handle, String inputName, byte[] input, int[] inputShape, int inputFormat, int channelSeq, boolean swapRb, boolean mirror, int resizedWidth, int resizedHeight);

    /**
     * Extends feedYuv with four int bounds and a rotate flag; feedYuvCropResize also adds a
     * resized width and height.
     */
    protected native boolean feedYuvCrop(long handle, String inputName, byte[] input, int[] inputShape, int inputFormat, int channelSeq, boolean swapRb, boolean mirror, int l, int t, int r, int b, boolean rotate);

    protected native boolean feedYuvCropResize(long handle, String inputName, byte[] input, int[] inputShape, int inputFormat, int channelSeq, boolean swapRb, boolean mirror, int l, int t, int r, int b, boolean rotate, int resizedWidth, int resizedHeight);

    /**
     * Passes a ByteBuffer straight to native code, while feedByteArray passes a Java array; both
     * take a shape array and an int type code.
     */
    protected native boolean feedDirectByteBuffer(long handle, String name, ByteBuffer data, int[] shape, int type);

    protected native boolean feedByteArray(long handle, String name, byte[] data, int[] shape, int type);

    /**
     * Takes the same handle as the feed calls plus an array of output names, and returns an int
     * status where the feed calls return a boolean.
     */
    protected native int onRun(long handle, String[] outputNames);

    /**
     * Takes arrays allocated by the caller for mean, std, shape and type, the usual JNI way to
     * hand back several values at once.
     */
    protected native boolean getModelStats(long handle, String[] name, float[] mean, float[] std, int[] shape, int[] type);

    /**
     * Returns the output's bytes; the caller's int array gives the native side a place to report
     * the type as well, since Java has only one return value.
     */
    protected native byte[] getOutput(long handle, String name, int[] outputType);

    /**
     * Concurrent maps, so subclasses can use them from several threads without extra locking; they
     * reject null keys and null values.
     */
    protected final Map<String, Object> paramMap = new ConcurrentHashMap<>();
    protected final Map<String, Object> resultMap = new ConcurrentHashMap<>();
    protected double threshold = 0;
    protected long nativeHandle = 0;
    protected long startTimeMs = 0;
    protected long endTimeMs = 0;
    protected long lastRunTimeMs = 0;
    protected AiMode aiMode = AiMode.FLUENCY;
    private int initErrorCode = 10367;
    private int runErrorCode = 10452;

    // Error codes per scene
    private static final Map<String, Integer> primaryCodeByScene = new HashMap<>();
    /**
     * Filled once in the static block below; identity_card and bank_card share both codes, while
     * face_detect has its own pair.
     */
    private static final Map<String, Integer> secondaryCodeByScene = new HashMap<>();
    static {
        primaryCodeByScene.put("face_detect", 10709);
        primaryCodeByScene.put("identity_card", 10707);
        primaryCodeByScene.put("bank_card", 10707);
        secondaryCodeByScene.put("face_detect", 10708);
        secondaryCodeByScene.put("identity_card", 10706);
        secondaryCodeByScene.put("bank_card", 10706);
    }
}
