package com.valdanor.pinduoduo.qrcode.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Formats the decoder accepts, numbered as the zxing BarcodeFormat ordinals that callers pass
 * (11 = QR code).
 */
public class CodeFormatConfig {
    public static final int CODE_39 = 2;
    public static final int CODE_128 = 4;
    public static final int DATA_MATRIX = 5;
    public static final int EAN_8 = 6;
    public static final int EAN_13 = 7;
    public static final int QR_CODE = 11;
    public static final int UPC_A = 14;

    private static final List<Integer> SUPPORTED = Collections.unmodifiableList(
            Arrays.asList(CODE_39, CODE_128, DATA_MATRIX, EAN_8, EAN_13, QR_CODE, UPC_A));

    public static List<Integer> getSupportedFormats() {
        return SUPPORTED;
    }
}
