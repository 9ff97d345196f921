/*
 * Decides whether an activity is supported by asking a newly created horizon-compat helper about
 * six layout states and accepting if any one of them is true.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.app.Activity;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.HorizonCompatImpl;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.HorizonCompatShell;

public class CameraActivityChecker {
    public static boolean isSupportedActivity(Activity activity) {
        if (activity == null) {
            return false;
        }

        // A new helper is made on each call; if the factory gives null, the answer is false.
        HorizonCompatImpl horizonCompat = HorizonCompatShell.createHorizonCompat();

        return horizonCompat != null &&
                (horizonCompat.isHorizonEnabled(activity)
                        || horizonCompat.isHorizonTablet(activity)
                        || horizonCompat.isFoldable(activity)
                        || horizonCompat.isPortrait(activity)
                        || horizonCompat.isLandscape(activity)
                        || horizonCompat.isSplitScreen(activity));
    }
}
