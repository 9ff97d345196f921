/*
 * Module service contract for starting capture, camera and video recording from a Fragment, with a
 * String-to-String a_2 capture contract and a flag choosing the newer camera UI.
 */
package com.valdanor.pinduoduo.service;

import android.support.v4.app.Fragment;

import com.valdanor.router.ModuleService;

public interface IChatCameraService extends ModuleService {

    String TAG = "IChatCameraService";

    void startCapture(Fragment fragment, String topic, boolean isFromMall);

    void startCapture(Fragment fragment, String topic, boolean isFromMall, boolean isPhoto, int seconds);

    void startCamera(Fragment fragment, String toUid,
                     String toName, boolean goodsLink);

    void startVideoRecord(Fragment fragment, String topic, boolean mall);

    com.valdanor.pinduoduo.m.a_2<String, String> getCaptureContract();

	boolean useNewCameraUI();

}
