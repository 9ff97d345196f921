/*
 * Exposes a CameraStatsHolder field through a getter.
 */
package com.valdanor.pdd_av_foundation.androidcamera.flash;

public class FlashConfig {

    private CameraStatsHolder config;

    public CameraStatsHolder getConfig() {
        return config;
    }

}
