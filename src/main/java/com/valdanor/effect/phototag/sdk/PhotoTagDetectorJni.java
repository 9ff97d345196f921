/*
 * Wraps a native photo-tag model behind a long handle. initModel checks the effect id and trims
 * the directory path, then calls native init. It maps the return values 0 and -1 to -4 to error
 * codes and keeps any other value as the handle. detect and close do nothing while the handle is
 * 0, and a successful close resets it, so each loaded model is closed at most once.
 */
package com.valdanor.effect.phototag.sdk;

import com.valdanor.almighty.model.ModelInference;
import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

public class PhotoTagDetectorJni implements ModelInference {
    private final static String TAG = "PhotoTagDetectorJni";

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_PARAM = 100;

    public static final int CODE_ERROR_READ_FILE = 201;
    public static final int CODE_ERROR_DECRYPT = 202;
    public static final int CODE_ERROR_LOAD_MODEL = 203;
    public static final int CODE_ERROR_MD5_ERROR = 208;

    /**
     * Package-private, so instances are created only from within this package.
     */
    PhotoTagDetectorJni() {

    }

    /**
     * Zero means no native model is loaded. initModel sets it and a successful close resets it.
     */
    private long nativePtr = 0;
    private boolean hasLoadSo = false;

    private native long init(String modelDir, String[] fileList, String[] md5List, String[] versionList, float[] parmas, int effect_id);

    private native boolean close(long nativePtr);

    public native byte[][] PhotoTagProcess(long nativePtr, ByteBuffer[] photos);

    public ByteBuffer[] detect(ByteBuffer[] imgs) {
        // Before a successful initModel, or after close, detect returns null without calling
        // native code.
        if (nativePtr == 0) {
            return null;
        }

        byte[][] result = null;

        // Runtime exceptions from the native call are logged and turned into null, the same as an
        // empty result.
        try {
            result = PhotoTagProcess(nativePtr, imgs);
            if (result == null || result.length <= 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "exception while detect photos");
            return null;
        }

        ByteBuffer[] ret_arr = new ByteBuffer[result.length];
        for (int i = 0; i < result.length; ++i) {
            // Each buffer wraps its native-produced array without copying it.
            ret_arr[i] = ByteBuffer.wrap(result[i]);
        }
        return ret_arr;
    }

    @Override
    public boolean getModelStats(String[] modelVersion, float[] modelParams, int[] modelParamsInteger, int[] poseOutputIds) {
        // Model stats are not available through this class; the call always reports false.
        return false;
    }

    public native double[] GetTimeInfo(long nativePtr);

    public double[] GetTimeInfo() {
        return GetTimeInfo(nativePtr);
    }

    public int initModel(String modelDir, String[] fileList, String[] md5List, String[] versionList, float[] parmas, int effect_id) {
        // Only effect ids 0, 1 and 2 are accepted. Any other id fails before native code is
        // touched.
        if (effect_id != 0 && effect_id != 1 && effect_id != 2) {
            return CODE_ERROR_PARAM;
        }
        // A single trailing slash is removed, so "/models/" becomes "/models".
        if (modelDir.endsWith("/")) {
            modelDir = modelDir.substring(0, modelDir.length() - 1);
        }
        long result = init(modelDir, fileList, md5List, versionList, parmas, effect_id);

        Logger.i(TAG, "init: %d", result);

        // Native init encodes failures as small values. For example, -2 becomes 202 (decrypt) and
        // -4 becomes 208 (md5).
        if (result == 0) {
            return CODE_ERROR_PARAM;
        } else if (result == -1) {
            return CODE_ERROR_READ_FILE;
        } else if (result == -2) {
            return CODE_ERROR_DECRYPT;
        } else if (result == -3) {
            return CODE_ERROR_LOAD_MODEL;
        } else if (result == -4) {
            return CODE_ERROR_MD5_ERROR;
        } else {
            // Any other value is taken as the native handle that detect and close pass back.
            nativePtr = result;
        }
        return CODE_SUCCESS;
    }

    public boolean close() {
        if (nativePtr == 0) {
            return false;
        }
        // If the native close fails, the handle is kept so that close can be called again.
        boolean result = close(nativePtr);
        if (result) {
            nativePtr = 0;
        }
        return result;
    }
}
