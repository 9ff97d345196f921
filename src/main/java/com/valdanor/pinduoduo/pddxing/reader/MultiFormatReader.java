/*
 * Narrows the requested barcode formats to those that SupportedFormats reports, then passes the
 * bitmap and the narrowed array to BaseReader.decode. The overridden hooks map onto three native
 * methods, which create, use and destroy a native reader handle held in the inherited instance
 * field.
 */
package com.valdanor.pinduoduo.pddxing.reader;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pddxing.a.FormatArrays;
import com.valdanor.pinduoduo.pddxing.logging.Log;
import com.valdanor.pinduoduo.qrcode.api.DecodeResult;
import com.valdanor.pinduoduo.qrcode.api.SupportedFormats;

import java.util.ArrayList;
import java.util.List;

public class MultiFormatReader extends BaseReader {

    private native long createInstance(int[] formats);
    private native int decode(long instance, Bitmap bitmap, Object[] result);
    private native void destroyInstance(long instance);

    @Override
    public DecodeResult decode(Bitmap bitmap, int[] codeFormats) throws ReaderException {
        List<Integer> availableFormats = SupportedFormats.getSupportedFormats();
        List<Integer> formatList = new ArrayList<>();
        // The requested order is kept and any format missing from the supported list is dropped.
        // Duplicates in codeFormats are not removed.
        for (int format : codeFormats) {
            if (availableFormats.contains(format)) {
                formatList.add(format);
            }
        }

        int[] formatArray = FormatArrays.toArray(formatList);
        // This throws when nothing is left, for example when codeFormats is empty or names only
        // unsupported formats.
        if (formatArray.length == 0) {
            throw new ReaderException("Unsupported formats");
        }

        return super.decode(bitmap, formatArray);
    }

    @Override
    long createNativeInstance(int[] formats) {
        Log.i("MultiFormatReader", "createNativeInstance");
        return createInstance(formats);
    }

    @Override
    int doDecode(Bitmap bitmap, String[] strings) {
        // The strings array is handed to the native decode as its result array, and the native int
        // return is passed back unchanged.
        return decode(instance, bitmap, strings);
    }

    @Override
    void destroyNativeInstance() {
        Log.i("MultiFormatReader", "destroyNativeInstance");
        destroyInstance(instance);
    }
}
