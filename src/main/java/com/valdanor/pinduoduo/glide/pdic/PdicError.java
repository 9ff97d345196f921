/*
 * Lists the PDIC decoder failures, each with a numeric code from 100 to 113 and an English
 * description. formatMessage turns a constant into the text that PdicException reports.
 */
package com.valdanor.pinduoduo.glide.pdic;

import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.util.Locale;

public enum PdicError {
    UNKNOWN(100, "Unknown error"),
    MALLOC_FAILED(101, "Malloc memroy failed"),
    GET_WXGFINFO_FAILED(102, "Get WXGFINFO failed"),
    BITMAP_GETINFO_FAILED(103, "Bitmap get info failed"),
    BITMAP_LOCKPIXELS_FAILED(104, "Bitmap lock pixels failed"),
    BITMAP_UNLOCKPIXELS_FAILED(105, "Bitmap unlock pixels failed"),
    DECODE_PDIC_FAILED(106, "Decode pdic failed"),
    BITMAP_GET_CLASS_FAILED(107, "Bitmap get jni class failed"),
    BITMAP_GET_SET_PIXELS_FAILED(108, "Bitmap get jni setPixels methodID failed"),
    UNSATISFIED_LINK_ERROR(109, "Unsatisfied link error"),
    GET_WIDTH_AND_HEIGHT_ERROR(110, "Get width and height error"),
    IPDIC_DECODER_INIT_ERROR(111, "IPdicDecoder don't init error"),
    IPDIC_DECODER_SIZE_TOO_LARGE(112, "Pdic width or height is too large"),
    NEW_INT_ARRAY_FAILED(113, "new int array failed");

    /**
     * Assigned only in the constructor, so each constant's code is fixed.
     */
    private int code;

    private final String description;

    PdicError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * Locale.ENGLISH keeps %d in ASCII digits on any device locale. For example, UNKNOWN gives
     * "PdicError code: 100, description: Unknown error".
     */
    String formatMessage() {
        return SafeFormatUtils.safeFormatLocale(Locale.ENGLISH, "PdicError code: %d, description: %s", code, description);
    }
}
