// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.provider;

import android.os.Handler;
import android.os.Looper;

import com.android.meco.base.WebViewType;

import java.util.Map;

/**
 * Host services handed to the kernel layer.
 */
public interface ApiProvider {

    boolean getEnableMeco();

    ThreadExecutor getThreadExecutor();

    void postOnWorkerThread(Runnable r, long delayMillis);

    void onWebViewTypeSelected(WebViewType webViewType);

    boolean isForeground();

    boolean isStartByUser();

    void onInitialized();

    String getExtraInfo();

    void putCustomKeys(Map<String, Object> keysMap);

    Handler createHandler(Looper looper);

    void onSoLoaded(String soPath, String soName, String soUuid);

    void onMecoDowngradeToSystem();
}
