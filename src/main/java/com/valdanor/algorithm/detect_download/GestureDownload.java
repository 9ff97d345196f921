/*
 * Starts and cancels gesture model preparation through the GestureDetectorManager singleton. A
 * failure reported through mGestureCallback is posted to the main thread and reads the stored
 * request and listener there, so downloadAlgo has to record them with init before it calls the
 * manager.
 */
package com.valdanor.algorithm.detect_download;

import com.valdanor.algorithm.detect_param.DownloadParam;
import com.valdanor.core.log.Logger;
import com.valdanor.effect_core_api.GestureDetectorManager;
import com.valdanor.effect_core_api.IGestureDetector;

public class GestureDownload extends IAlgoDownload<IDownloadListener> {

    protected final String TAG = "algorithm.GestureDownload";

    private IGestureDetector.ModelInitCallback mGestureCallback = new IGestureDetector.ModelInitCallback() {
        @Override
        public void onInitFailed(int errorCode) {
            Logger.e(TAG, "initFailed: " + errorCode);
            notifyFailedToMain(errorCode);
        }
    };

    @Override
    public void downloadAlgo(DownloadParam downloadParam, IDownloadListener outCallback) {
        Logger.i(TAG, "downloadAlgo");
        // Runs before initModel so that an early failure already finds a listener.
        init(downloadParam, outCallback);

        GestureDetectorManager.getInstance().initModel(downloadParam.getParams(), mGestureCallback);
    }

    @Override
    public void stopDownloadAlgo() {
        Logger.i(TAG, "stopDownloadAlgo");
        GestureDetectorManager.getInstance().stopInitModel();
    }


}
