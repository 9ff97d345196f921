/*
 * Turns PDIC-encoded bytes into an ARGB_8888 Bitmap through a PdicDecoderApi. First getPdicInfo
 * supplies width, height and an alpha flag, then renderFrame draws into a bitmap of that size. A
 * missing decoder, a PdicException or UnsatisfiedLinkError from either native call, or info that
 * is not exactly three ints is logged and yields null.
 */
package com.valdanor.pinduoduo.glide.pdic;

import android.graphics.Bitmap;

import com.valdanor.core.log.Logger2;

public class PdicBitmapDecoder {
    public static Bitmap decodeToBitmap(PdicDecoderApi decoder, byte[] byteArray) {
        if (decoder == null) {
            Logger2.e("Image.RealPdicDecoder", "PdicInitializer.getDecoder() == null");
            return null;
        }
        int pdicInfo[] = null;
        try {
            pdicInfo = decoder.getPdicInfo(byteArray);
        } catch (PdicException e) {
            Logger2.e("Image.RealPdicDecoder", "PdicDecoder getPdicInfo occur e:%s", e.getMessage());
            return null;
        } catch (UnsatisfiedLinkError e) {
            Logger2.e("Image.RealPdicDecoder", "PdicDecoder getPdicInfo occur e:" + e);
            return null;
        }
        // The info array must be exactly width, height and alpha flag, in that order.
        if (pdicInfo == null || pdicInfo.length != 3) {
            Logger2.e("Image.RealPdicDecoder", "PdicDecoder getPdicInfo failed");
            return null;
        }

        int width = pdicInfo[0];
        int height = pdicInfo[1];
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Bitmap.createBitmap throws IllegalArgumentException for a non-positive width or height,
        // and that exception propagates to the caller.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);

        try {
            decoder.renderFrame(byteArray, 6, bitmap, 1);
        } catch (PdicException e) {
            Logger2.e("Image.RealPdicDecoder", "PdicDecoder renderFrame occur e:%s", e.getMessage());
            return null;
        } catch (UnsatisfiedLinkError e) {
            Logger2.e("Image.RealPdicDecoder", "PdicDecoder renderFrame occur e:" + e);
            return null;
        }

        // Only a flag value of exactly 1 marks the bitmap as having alpha; any other value clears
        // it.
        bitmap.setHasAlpha(pdicInfo[2] == 1);
        return bitmap;
    }


}
