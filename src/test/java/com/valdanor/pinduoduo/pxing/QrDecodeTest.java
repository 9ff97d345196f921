package com.valdanor.pinduoduo.pxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pxing.convert.IntConverter;
import com.valdanor.pinduoduo.pxing.reader.DecodeException;
import com.valdanor.pinduoduo.pxing.reader.MultiFormatReader;
import com.valdanor.pinduoduo.qrcode.api.CodeFormatConfig;
import com.valdanor.pinduoduo.qrcode.api.DecodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Decoding as ScanBindActivity.scanBitmap calls it (format 11 = QR), with the native
 * decoder library absent. The library loader only logs the failed load, so the first native call
 * throws UnsatisfiedLinkError, which scanBitmap's catch (Throwable) turns into "no result".
 */
@RunWith(RobolectricTestRunner.class)
public class QrDecodeTest {

    private static Throwable scan(Bitmap bitmap, int format) {
        DecodeResult scanResult = null;
        try {
            scanResult = new MultiFormatReader().decodeBitmap(bitmap,
                    IntConverter.toIntArray(Collections.singletonList(format)));
        } catch (Throwable th) {
            assertNull(scanResult);
            return th;
        }
        return null;
    }

    @Test
    public void absentDecoderLibraryGivesNoResultWithoutCrashing() {
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Throwable absent = scan(frame, CodeFormatConfig.QR_CODE);
        assertTrue(String.valueOf(absent), absent instanceof UnsatisfiedLinkError);
        // Checks made before native code is reached still give their own errors.
        Throwable unsupported = scan(frame, 99);
        assertTrue(unsupported instanceof DecodeException);
        assertEquals("Unsupported formats", unsupported.getMessage());
        Throwable rgb565 = scan(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565), CodeFormatConfig.QR_CODE);
        assertEquals("Only ARGB_8888 format supported", rgb565.getMessage());
    }
}
