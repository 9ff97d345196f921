/*
 * Runs one barcode decode over a native decoder that subclasses create, use and destroy.
 * decodeBitmap loads the native library and checks the bitmap and formats, throwing
 * DecodeException on the first failure. It then stores the new decoder in nativeHandle, reads into
 * a two-slot output array and destroys the decoder before building the result.
 */
package com.valdanor.pinduoduo.pxing.reader;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pxing.convert.IntConverter;
import com.valdanor.pinduoduo.pxing.convert.PxingSoLoader;
import com.valdanor.pinduoduo.qrcode.api.DecodeResult;

abstract class AbstractReader {
    /**
     * Subclasses read this handle in readCodes and destroyDecoder, so it must be assigned before
     * either runs.
     */
    long nativeHandle;

    abstract int readCodes(Bitmap bitmap, String[] output);

    abstract long createDecoder(int[] codeFormats);

    abstract void destroyDecoder();

    public DecodeResult decodeBitmap(Bitmap bitmap, int[] codeFormats) throws DecodeException {
        if (!PxingSoLoader.load()) {
            throw new DecodeException("so is not ready");
        }

        if (bitmap == null || bitmap.isRecycled()) {
            throw new DecodeException("Image is null or recycled");
        }

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new DecodeException("Only ARGB_8888 format supported");
        }

        if (codeFormats == null || codeFormats.length == 0) {
            throw new DecodeException("No available decoding formats");
        }

        this.nativeHandle = createDecoder(codeFormats);
        // Zero is taken to mean the native decoder could not be created.
        if (this.nativeHandle == 0L) {
            throw new DecodeException("Native instance creation error");
        }

        // Slot 0 receives the decoded text and slot 1 a number as text.
        String[] result = new String[2];
        int type = readCodes(bitmap, result);
        destroyDecoder();

        // A null or non-numeric slot 1 becomes -1 in the result.
        return new DecodeResult(type, result[0], IntConverter.parseIntOrDefault(result[1], -1));
    }
}
