package com.valdanor.pinduoduo.glide.pdic;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;

/**
 * The native methods only work after init has loaded the library. Before that, the JVM throws
 * UnsatisfiedLinkError.
 */
public class PdicDecoder implements PdicDecoderApi {

    private boolean initialized = false;

    /**
     * 初始化Pdic
     *
     * @param context 上下文
     */
    @Override
    public void init(Context context) {
        // Only a successful load sets the flag, so a failed load is tried again on the next call.
        if (initialized) {
            return;
        }
        try {
            // A false result means the library is not ready yet, and the flag stays false.
            if (ImageBusiness.loadLibrary(context, "PdicDecoder")) {
                initialized = ImageBusiness.loadLibraryOnce(context, "PdicDecoder");
                Logger2.i("Image.PdicDecoder", "lib PdicDecoder init result: " + initialized);
            } else {
                Logger2.e("Image.PdicDecoder", "lib PdicDecoder is not ready");
                initialized = false;
            }
        } catch (Throwable e) {
            // Throwable is caught so load errors, including link errors, are logged instead of
            // reaching the caller.
            Logger2.e("Image.PdicDecoder", "loadLibrary PdicDecoder error:" + e);
            initialized = false;
        }
    }

    /**
     * 是否初始化完成
     *
     * @return 是否初始化完成
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 获取图像信息
     *
     * @param byteArray byteArray
     * @return 图像信息
     * @throws PdicException PdicException
     */
    @Override
    public native int[] getPdicInfo(byte[] byteArray) throws PdicException;

    /**
     * 渲染帧到bitmap
     *
     * @param byteArray byteArray
     * @param offset    offset
     * @throws PdicException PdicException
     */
    @Override
    public native int renderFrame(byte[] byteArray, int offset, Bitmap bitmap, int loopCount) throws PdicException;

    /**
     * decodeByteArray方式解码图片
     *
     * @param byteArray    图像字节
     * @param sampleMethod sampleMethod
     * @return Bitmap
     * @throws PdicException PdicException
     */
    public native Bitmap decodeBytesArray(byte[] byteArray, int sampleMethod) throws PdicException;
}
