package com.valdanor.pinduoduo.glide.pdic;

/**
 * Told when the PdicDecoder library that was not ready (ImageBusiness.loadLibrary false) has been
 * downloaded; registered through ImageBusiness.registerListener.
 */
public interface PdicDownloadCallback {

    void onDownloaded(String libName, boolean success);
}
