/*
 * Lists the image formats that ImageTypeParser can report, each with an alpha flag. UNKNOWN is
 * returned when no header signature matches.
 */
package com.valdanor.pinduoduo.glide.util;

/**
 * 支持的图片类型
 *
 */
public enum ImageType {
    /**
     * gif
     */
    GIF(true),

    /**
     * jpeg
     */
    JPEG(false),

    /**
     * webp_static
     */
    WEBP_STATIC(false),

    /**
     * webp_animated
     */
    WEBP_ANIMATED(false),

    /**
     * PNG_A
     */
    PNG_A(true),

    /**
     * PNG
     */
    PNG(false),

    /**
     * PDIC
     */
    PDIC(false),

    /**
     * HEIC
     */
    HEIC(false),

    /**
     * video
     */
    VIDEO(false),

    /**
     * unknown
     */
    UNKNOWN(false);
    /**
     * True only for GIF and PNG_A.
     */
    private final boolean hasAlpha;

    ImageType(boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }
}
