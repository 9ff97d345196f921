package com.valdanor.pdd_av_foundation.av_converter.extra;

/**
 * Extra hooks a business may hand to the video maker; the converter only keeps it.
 */
public interface VideoMakerExtraCallback {
}
