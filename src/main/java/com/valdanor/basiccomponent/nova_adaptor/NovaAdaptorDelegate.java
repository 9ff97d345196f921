/*
 * Callback contract the adaptor uses to load native libraries and send reports. The default in
 * NovaAdaptor loads with SoLoaderUtil and ignores both report methods.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;

import java.util.HashMap;

public interface NovaAdaptorDelegate {

    void reportWithTag(int type, String messageTag, HashMap<String, String> info, HashMap<String, String> stringInfo, HashMap<String, Long> numInfo);

    void reportStats(int destType, HashMap<String, String> info, HashMap<String, String> stringInfo, HashMap<String, Long> numInfo);

    // so

    boolean loadLibrary(Context context, String libName);

}
