/*
 * Checks a camera business id against a fixed list of names and handles ids outside it.
 * isRegisteredBusinessId does the membership test. verifyBusinessId builds on that test: for an
 * unknown id it logs an error in debuggable builds, and otherwise it logs a stack trace and
 * reports the id through CameraReporter. Null is never registered, but verifyBusinessId ignores it
 * rather than reporting it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camerautil;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

public class BusinessIdChecker {

    public static boolean isRegisteredBusinessId(String businessId) {
        if (businessId == null) {
            return false;
        }

        // Compares the id with 22 literal names through SafeCollections.safeEquals and returns on
        // the first hit; an id such as "face_recog_v3" matches none and gives false.
        return SafeCollections.safeEquals("pdd_capture", (Object) businessId) ||
        SafeCollections.safeEquals("magic_video", (Object) businessId) ||
                SafeCollections.safeEquals("pdd_live_publish", (Object) businessId) ||
                SafeCollections.safeEquals("publish_cover", (Object) businessId) ||
                SafeCollections.safeEquals("pdd_mix_capture", (Object) businessId) ||
                SafeCollections.safeEquals("live_audience_mic", (Object) businessId) ||
                SafeCollections.safeEquals("comment", (Object) businessId) ||
                SafeCollections.safeEquals("face_anti_spoofing", (Object) businessId) ||
                SafeCollections.safeEquals("face_recog_v1", (Object) businessId) ||
                SafeCollections.safeEquals("face_recog_v2", (Object) businessId) ||
                SafeCollections.safeEquals("face_recog", (Object) businessId) ||
                SafeCollections.safeEquals("image_search", (Object) businessId) ||
                SafeCollections.safeEquals("qr_scan", (Object) businessId) ||
                SafeCollections.safeEquals("app_chat", (Object) businessId) ||
                SafeCollections.safeEquals("wallet_ocr", (Object) businessId) ||
                SafeCollections.safeEquals("timeline_magic_photo", (Object) businessId) ||
                SafeCollections.safeEquals("timeline_mood_video", (Object) businessId) ||
                SafeCollections.safeEquals("timeline_topic", (Object) businessId) ||
                SafeCollections.safeEquals("common_camera", (Object) businessId) ||
                SafeCollections.safeEquals("merchant", (Object) businessId) ||
                SafeCollections.safeEquals("station_ocr", (Object) businessId) ||
                SafeCollections.safeEquals("rtc_video_chat", (Object) businessId);
    }

    public static void verifyBusinessId(String businessId) {
        // A null id returns quietly here, while isRegisteredBusinessId would call the same null
        // unregistered.
        if (businessId == null) {
            return;
        }

        if (isRegisteredBusinessId(businessId)) {
            return;
        }

        // In debuggable builds only an error line is logged, without the id and without a report.
        if (NewAppConfig.debuggable()) {
            Logger2.error("CameraBizUtil", "verifyBusinessId: not registered");
        } else {
            // The new Throwable is never thrown; it only captures the current call stack so the
            // log shows where the unregistered id came from.
            Logger2.infoWithThrowable("CameraBizUtil", "setBusinessId unregistered, stack trace is ", new Throwable());
            CameraReporter.reportIllegalBizEvent(businessId);
        }
    }
}
