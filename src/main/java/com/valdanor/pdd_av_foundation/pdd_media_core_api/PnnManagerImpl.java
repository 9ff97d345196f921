/*
 * Created by PnnManagerShell from the class registered in ImplRegistry.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public interface PnnManagerImpl {

    void initPnn(Context context, PnnListener listener, int ms);
}
