/*
 * Starts and cancels image segmentation model preparation through ImageSegmenterManager, passing
 * the request's params and scenario id. Only init failures come back, through mImageCallback, to
 * the listener on the main thread.
 */
package com.valdanor.algorithm.detect_download;

import com.valdanor.algorithm.detect_param.DownloadParam;
import com.valdanor.core.log.Logger;
import com.valdanor.effect_core_api.IImageSegmenter;
import com.valdanor.effect_core_api.ImageSegmenterManager;

public class ImageDownload extends IAlgoDownload<IDownloadListener> {

    /**
     * This TAG is static, unlike the other download classes, but it still hides the base TAG, so
     * the base notify logs keep the base tag.
     */
    private static final String TAG = "algorithm.ImageDownload";

    private IImageSegmenter.ModelInitCallback mImageCallback = new IImageSegmenter.ModelInitCallback() {
        @Override
        public void onInitFailed(int errorCode) {
            Logger.e(TAG, "initFailed: " + errorCode);
            notifyFailedToMain(errorCode);
        }
    };

    @Override
    public void downloadAlgo(DownloadParam downloadParam, IDownloadListener outCallback) {
        Logger.i(TAG, "downloadAlgo");
        init(downloadParam, outCallback);

        ImageSegmenterManager.getInstance().initModel(downloadParam.getParams(), downloadParam.getScenarioID(), mImageCallback);
    }

    @Override
    public void stopDownloadAlgo() {
        Logger.i(TAG, "stopDownloadAlgo");
        ImageSegmenterManager.getInstance().stopInitModel();
    }


}
