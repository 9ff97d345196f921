package com.valdanor.pdd_av_foundation.av_converter.controller;

public class VideoMaker {
    /** Progress of a video make, in percent (0 to 100). */
    public interface VideoMakerProgressListener {
        void onProgress(float progress);
    }
}
