/*
 * Gatekeeper for the native media libraries and a thin Java front for their image and video
 * helpers. loadLibrariesOnce loads c++_shared, tronav, yuv, audio_engine and tronkit in that order
 * under the class lock, and sets sIsLibLoaded only when all five steps succeed. While it runs,
 * sLoadFailedCode records the step in progress. Each public helper first calls loadTronLib and
 * returns a fixed fallback if loading fails; otherwise it forwards its arguments to the matching
 * private native method.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.BytesDebugUtil;
import com.valdanor.pdd_av_foundation.tronav.TronAvLoader;
import com.valdanor.yuv.loader.YuvLibLoader;

import java.nio.ByteBuffer;

public class TronApi {
    /**
     * One failure code per loading step; getLoadFailedCode returns 0 before any attempt and after
     * a full success.
     */
    public static final int LOAD_CPP_FAILED = 0x2;
    public static final int LOAD_YUV_FAILED = 0x3;
    public static final int LOAD_TRONAV_FAILED = 0x4;
    public static final int LOAD_AUDIOENGINE_FAILED = 0x5;
    public static final int LOAD_TRONKIT_FAILED = 0x6;

    private static final String TAG = "TronApi";
    /**
     * Default loader used when the caller passes null; it hands each name to SoLoaderUtil.loadSo.
     */
    private static final NativeLibLoader sLocalLibLoader = new NativeLibLoader() {
        @Override
        public void loadLibrary(String libraryName) throws UnsatisfiedLinkError, SecurityException {
            SoLoaderUtil.loadSo(libraryName);
        }
    };

    /**
     * Both fields are volatile, so the unlocked fast-path reads in loadLibrariesOnce and
     * isTronAvLoaded see writes made under the lock.
     */
    private static volatile boolean sIsLibLoaded = false;
    private static volatile int sLoadFailedCode = 0;

    public static boolean loadLibrariesOnce(NativeLibLoader libLoader) {
        // Fast path: even when everything is loaded, TronAvLoader.loadTronAv is still called,
        // which retries the optional tronavx load or fetch before this returns true.
        if (sIsLibLoaded) {
            TronAvLoader.loadTronAv();
            return true;
        }
        // Double-checked under the class lock, so concurrent first calls load each library once. A
        // caller that waits here returns the result of the thread that loaded.
        synchronized (TronApi.class) {
            if (!sIsLibLoaded) {
                try {
                    if (libLoader == null) {
                        libLoader = sLocalLibLoader;
                    }
                    // Each step stores its code before it runs, so an exception or false return
                    // leaves sLoadFailedCode naming that step. For example, a throw from
                    // loadLibrary("audio_engine") leaves 5.
                    sLoadFailedCode = LOAD_CPP_FAILED;
                    libLoader.loadLibrary("c++_shared");
                    sLoadFailedCode = LOAD_TRONAV_FAILED;
                    if (!TronAvLoader.loadTronAv()) {
                        Logger2.info(TAG, "tronav lib load failed");
                        // Returning here leaves sIsLibLoaded false, so the next call starts again
                        // from c++_shared.
                        return false;
                    }
                    sLoadFailedCode = LOAD_YUV_FAILED;
                    if (!YuvLibLoader.load()) {
                        Logger2.info(TAG, "yuv lib load failed");
                        return false;
                    }
                    sLoadFailedCode = LOAD_AUDIOENGINE_FAILED;
                    libLoader.loadLibrary("audio_engine");

                    sLoadFailedCode = LOAD_TRONKIT_FAILED;
                    libLoader.loadLibrary("tronkit");
                    Logger2.info(TAG, "lib load succ");
                    // Set only after the last library has loaded; the failure code is then cleared
                    // to 0.
                    sIsLibLoaded = true;
                    sLoadFailedCode = 0;
                } catch (Throwable e) {
                    Logger2.warn(TAG, Log.getStackTraceString(e));
                }
            }
            return sIsLibLoaded;
        }
    }

    public static int getLoadFailedCode() {
        return sLoadFailedCode;
    }

    /**
     * The unlocked read answers at once after success. Otherwise, taking the lock waits for any
     * load in progress and reports how it ended.
     */
    public static boolean isTronAvLoaded() {
        if (sIsLibLoaded) return true;

        synchronized (TronApi.class) {
            return sIsLibLoaded;
        }
    }

    /**
     * Every helper below calls this first, so the first helper used triggers the whole load
     * sequence through SoLoaderUtil.
     */
    public static boolean loadTronLib() {
        return loadLibrariesOnce(sLocalLibLoader);
    }

    /**
     * Returns -2 without calling native code when loading fails, otherwise the native result.
     * srcData is passed to BytesDebugUtil.logHead before the call and dstData after it. The NV12
     * and I420 variants below follow the same pattern.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static int convertNv21ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int nThreads, int dstBytesPerRow,int dst_bytes_pre_pixel,int R_G_B_shift,boolean alpha_is_start) {
        if (!loadTronLib()) {
            Logger2.error(TAG," not load");
            return -2;
        }
        BytesDebugUtil.logHead(srcData,"TronApisrc");
        int ret = _convertNv21ToRGBA(srcData,dstData,width,height,nThreads,dstBytesPerRow,dst_bytes_pre_pixel,R_G_B_shift,alpha_is_start);
        BytesDebugUtil.logHead(dstData,"TronApidst");
        return ret;
    }

    public static int convertNv12ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int nThreads, int dstBytesPerRow,int dst_bytes_pre_pixel,int R_G_B_shift,boolean alpha_is_start) {
        if (!loadTronLib()) {
            Logger2.error(TAG," not load");
            return -2;
        }
        BytesDebugUtil.logHead(srcData,"TronApisrc");
        int ret = _convertNv12ToRGBA(srcData,dstData,width,height,nThreads,dstBytesPerRow,dst_bytes_pre_pixel,R_G_B_shift,alpha_is_start);
        BytesDebugUtil.logHead(dstData,"TronApidst");
        return ret;
    }

    public static int convertI420ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int nThreads, int dstBytesPerRow,int dst_bytes_pre_pixel,int R_G_B_shift,boolean alpha_is_start) {
        if (!loadTronLib()) {
            Logger2.error(TAG," not load");
            return -2;
        }
        BytesDebugUtil.logHead(srcData,"TronApisrc");
        int ret = _convertI420ToRGBA(srcData,dstData,width,height,nThreads,dstBytesPerRow,dst_bytes_pre_pixel,R_G_B_shift,alpha_is_start);
        BytesDebugUtil.logHead(dstData,"TronApidst");
        return ret;
    }

    /**
     * Has no result: when loading fails it returns silently with dstData untouched, and
     * copyToByteArray does the same.
     */
    public static void convertRGBAToI420(byte[] srcData, byte[] dstData, int width, int height, int nThreads) {
        if (!loadTronLib()) {
            return;
        }
        _convertRGBAToI420(srcData,dstData,width,height,nThreads);
    }

    public static void copyToByteArray(ByteBuffer buffer, byte[] dst, int posInBuffer, int length, int posInDst) {
        if (!loadTronLib()) {
            return;
        }
        _copyToByteArray(buffer,dst,posInBuffer,length,posInDst);
    }

    /**
     * Returns -1 if loading fails, otherwise the native result; the lengths are shorts, limited to
     * 32767.
     */
    public static int getHvccExtradata(byte[] vps, byte[] sps, short spsLen, byte[] pps, short ppsLen, byte[] output, short outputLen) {
        if (!loadTronLib()) {
            return -1;
        }
        return _getHvccExtradata(vps,sps,spsLen,pps,ppsLen,output,outputLen);
    }

    /**
     * Returns 0 whenever loading succeeded, because _calcPSNR returns nothing; -1 only signals a
     * load failure.
     */
    public static int calcPSNR(int width, int height, byte[] refData, byte[] encData, double[] output) {
        if (!loadTronLib()) {
            return -1;
        }
        _calcPSNR(width,height,refData,encData,output);
        return 0;
    }

    /**
     * Returns false both when loading fails and when the native call returns false.
     */
    public static boolean overThreshold(ByteBuffer buffer, int width, int height, int nThreads, int threshold) {
        if (!loadTronLib()) {
            return false;
        }
        return _overThreshold(buffer,width,height,nThreads,threshold);
    }

    /**
     * -1 signals a load failure; otherwise the native average is returned.
     */
    public static int avgYVal(ByteBuffer buffer, int width, int height, int nThreads) {
        if (!loadTronLib()) {
            return -1;
        }
        return _avgYVal(buffer,width,height,nThreads);
    }

    /**
     * The JVM resolves these from a loaded native library. Calling one before a library providing
     * it is loaded throws UnsatisfiedLinkError, which is why each wrapper calls loadTronLib first.
     */
    private native static int _convertNv21ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int nThreads, int dstBytesPerRow,int dst_bytes_pre_pixel,int R_G_B_shift,boolean alpha_is_start);

    private native static int _convertNv12ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int nThreads, int dstBytesPerRow,int dst_bytes_pre_pixel,int R_G_B_shift,boolean alpha_is_start);

    private native static int _convertI420ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int nThreads, int dstBytesPerRow,int dst_bytes_pre_pixel,int R_G_B_shift,boolean alpha_is_start);

    private native static void _convertRGBAToI420(byte[] srcData, byte[] dstData, int width, int height, int nThreads);

    private native static void _copyToByteArray(ByteBuffer buffer, byte[] dst, int posInBuffer, int length, int posInDst);

    private native static int _getHvccExtradata(byte[] vps, byte[] sps, short spsLen, byte[] pps, short ppsLen, byte[] output, short outputLen);

    private native static void _calcPSNR(int width, int height, byte[] refData, byte[] encData, double[] output);

    private native static boolean _overThreshold(ByteBuffer buffer, int width, int height, int nThreads, int threshold);

    private native static int _avgYVal(ByteBuffer buffer, int width, int height, int nThreads);

}
