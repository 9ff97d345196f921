package com.valdanor.pinduoduo.common.upload.task;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.common.upload.callback.GalerieInnerImpl;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieThreadManager;

import okhttp3.Dns;

/**
 * Entry of the upload service: the host app installs its settings once, then hands over image
 * and file uploads, run on the upload threads or on the caller's thread.
 */
public class GalerieService {
    private static final String TAG = "Galerie.Upload.Service";
    private static final GalerieService INSTANCE = new GalerieService();
    private volatile GalerieInnerImpl galerieInnerImpl;

    public static GalerieService getInstance() {
        return INSTANCE;
    }

    public void setGalerieInnerImpl(GalerieInnerImpl impl) {
        galerieInnerImpl = impl;
        GalerieThreadManager.getInstance().initialize();
    }

    public GalerieInnerImpl getGalerieInnerImpl() {
        return galerieInnerImpl;
    }

    public Dns getDns() {
        GalerieInnerImpl impl = galerieInnerImpl;
        Dns dns = impl == null ? null : impl.getDns();
        return dns == null ? Dns.SYSTEM : dns;
    }

    /**
     * Uploads an image on the upload threads; its callback hears the result.
     */
    public void asyncUpload(ImageUploadRequest request) {
        request.prepare(galerieInnerImpl);
        final ImageUploadTask task = new ImageUploadTask(request);
        GalerieThreadManager.getInstance().execute("GalerieService#asyncUpload", task::execute);
    }

    /**
     * Uploads a file on the calling thread and returns its URL, or null when the upload failed.
     */
    public String syncUpload(FileUploadRequest request) {
        request.prepare(galerieInnerImpl);
        new FileUploadTask(request).execute();
        UploadError result = request.getResult();
        Logger2.i(TAG, "syncUpload finished: %s", result);
        return result != null && result.getCode() == 0 ? request.getDownloadUrl() : null;
    }
}
