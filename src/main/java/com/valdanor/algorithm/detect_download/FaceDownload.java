/*
 * Starts and cancels face model preparation through the FaceDetectorManager singleton on behalf of
 * a listener. downloadAlgo stores the request and listener in the base class, then chooses the
 * extend-model or the normal init call. Only init failures come back here, through mFaceCallback,
 * which reports them to the listener on the main thread.
 */
package com.valdanor.algorithm.detect_download;

import com.valdanor.algorithm.detect_param.DownloadParam;
import com.valdanor.core.log.Logger;
import com.valdanor.effect_core_api.FaceDetectorManager;
import com.valdanor.effect_core_api.IFaceDetector;

public class FaceDownload extends IAlgoDownload<IDownloadListener> {

    protected final String TAG = "algorithm.FaceDownload";

    private IFaceDetector.ModelInitCallback mFaceCallback = new IFaceDetector.ModelInitCallback() {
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
        // The extend-model call gets only the params string, while the normal call also gets the
        // biz type.
        if (downloadParam.getIsExtendModel()) {
            FaceDetectorManager.getInstance().initExtendModel(downloadParam.getParams(), mFaceCallback);
        } else {
            FaceDetectorManager.getInstance().initModel(downloadParam.getParams(), downloadParam.getBiztype(), mFaceCallback);
        }
    }

    @Override
    public void stopDownloadAlgo() {
        Logger.i(TAG, "stopDownloadAlgo");
        FaceDetectorManager.getInstance().stopInitModel();
    }

}
