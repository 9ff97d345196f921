/*
 * Answers orientation, tablet, foldable and split-screen questions for a given Activity;
 * HorizonCompatShell creates instances of a registered implementation.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.app.Activity;

public interface HorizonCompatImpl {

    boolean isHorizonEnabled(Activity activity);

    boolean isHorizonTablet(Activity activity);

    boolean isFoldable(Activity activity);

    boolean isPortrait(Activity activity);

    boolean isLandscape(Activity activity);

    boolean isSplitScreen(Activity activity);

}
