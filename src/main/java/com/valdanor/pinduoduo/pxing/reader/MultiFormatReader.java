/*
 * Decodes with a native multi-format decoder, first narrowing the requested formats to those
 * CodeFormatConfig reports as supported. The base class then handles loading, validation and the
 * create/read/destroy sequence, which this class maps onto its three native methods.
 */
package com.valdanor.pinduoduo.pxing.reader;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pxing.convert.IntConverter;
import com.valdanor.pinduoduo.qrcode.api.CodeFormatConfig;
import com.valdanor.pinduoduo.qrcode.api.DecodeResult;

import java.util.ArrayList;
import java.util.List;

public class MultiFormatReader extends AbstractReader {
    private native long createInstance(int[] codeTypes);

    /**
     * The base class's two-slot String array is passed through here for the native side to fill.
     */
    private native int decode(long instance, Bitmap bitmap, Object[] output);

    private native void destroyInstance(long instance);

    @Override
    public DecodeResult decodeBitmap(Bitmap bitmap, int[] codeFormats) throws DecodeException {
        List<Integer> availableCodeTypeList = CodeFormatConfig.getSupportedFormats();
        List<Integer> selectedCodeTypeList = new ArrayList<>();
        // Keeps request order and duplicates, e.g. requested [1, 5, 9] with supported [1, 9]
        // becomes [1, 9].
        for (int codeType : codeFormats) {
            if (availableCodeTypeList.contains(codeType)) {
                selectedCodeTypeList.add(codeType);
            }
        }
        int[] selectedCodeTypes = IntConverter.toIntArray(selectedCodeTypeList);
        // With no supported format left, this throws before the native library is loaded or any
        // decoder is created.
        if (selectedCodeTypes.length == 0) {
            throw new DecodeException("Unsupported formats");
        }

        return super.decodeBitmap(bitmap, selectedCodeTypes);
    }

    @Override
    long createDecoder(int[] codeFormats) {
        // The handle returned here is stored by the base class into nativeHandle.
        return createInstance(codeFormats);
    }

    @Override
    int readCodes(Bitmap bitmap, String[] output) {
        return decode(nativeHandle, bitmap, output);
    }

    @Override
    void destroyDecoder() {
        destroyInstance(nativeHandle);
    }

}
