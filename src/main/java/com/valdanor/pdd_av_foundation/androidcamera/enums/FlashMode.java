/*
 * Source-retained annotation naming the flash mode ints 0 to 3 that CameraConfig's flashMode
 * stores.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FlashMode {
    int FLASH_MODE_OFF = 0;
    int FLASH_MODE_SINGLE = 1;
    int FLASH_MODE_TORCH = 2;
    int FLASH_MODE_AUTO = 3;
}
