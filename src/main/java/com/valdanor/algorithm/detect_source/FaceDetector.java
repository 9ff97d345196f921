/*
 * Runs face detection for one frame and hands the result to a DetectCallback, either through
 * FaceDetectorManager with a raw ByteBuffer or through the face engine with an EngineInput. The
 * buffer path gets back a flat float stream. transferOutput turns that stream into FaceAttribute
 * records, adds an eye-open decision for each face, reports whether face presence or trigger state
 * changed since the previous frame, and publishes the list. The last face and trigger status, the
 * per-face eye-open map and the timing statistics all live in this instance, so its results depend
 * on the frames it has already handled.
 */
package com.valdanor.algorithm.detect_source;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valdanor.algorithm.callback.DetectCallback;
import com.valdanor.algorithm.callback.DetectResult;
import com.valdanor.algorithm.detect_param.DetectParam;
import com.valdanor.algorithm.detect_param.FaceDetectParam;
import com.valdanor.algorithm.info.DetectInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.effect.aipin_wrapper.core.EngineInput;
import com.valdanor.effect.aipin_wrapper.core.EngineManager;
import com.valdanor.effect.aipin_wrapper.core.EngineOutput;
import com.valdanor.effect.aipin_wrapper.core.EngineOutputCallback;
import com.valdanor.effect.aipin_wrapper.face.FaceEngine;
import com.valdanor.effect.aipin_wrapper.face.FaceEngineInput;
import com.valdanor.effect.aipin_wrapper.face.FaceEngineOutput;
import com.valdanor.effect.aipin_wrapper.stats.AlgoStatsReporter;
import com.valdanor.effect_core_api.FaceDetectorManager;
import com.valdanor.effect_core_api.IFaceDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FaceDetector extends IAlgoDetector<ArrayList<IFaceDetector.FaceAttribute>> {

    private static final String TAG = "algorithm.FaceDetector";

    private ByteBuffer mBuffer = null;
    private int mBufferSize;
    /**
     * Face presence as reported for the previous parsed frame. faceDetectResultChanged flags only
     * a flip of this value.
     */
    private boolean mLastFaceStatus = false;
    /**
     * The last trigger mask that was reported as a change. triggerDetectResultChanged decides when
     * it updates.
     */
    private int mLastTriggerStatus = 0;

    /**
     * Keeps the eye-open decision for each face id across frames, so a pose that falls between the
     * open band and the closed band repeats the earlier answer.
     */
    private Map<Float, Boolean> mFaceMap = new HashMap<>();

    /**
     * Times frames from detect to the parse of a frame with faces. The running average is sent out
     * after each such frame.
     */
    FaceProcessStats mFaceProcessStats = new FaceProcessStats();

    @Override
    public void detect(final DetectParam detectParam, final ByteBuffer input,
                       final DetectCallback detectCallback) {
        final FaceDetectParam faceParam = (FaceDetectParam) detectParam;
        // Above 15 fps, adaptive detection is on and the low-fps flag is off. For example, 30 fps
        // gives true and false, and 15 fps gives false and true.
        final boolean adaptiveDetect = faceParam.mCurrentFps > 15;
        final long startTime = SystemClock.elapsedRealtime();
        // Starts the timer that endFrame reads once this frame's result contains a face.
        mFaceProcessStats.start();

        // Results arrive through this callback, so the frame's settings and start time are
        // captured here for transferOutput to fill in cost, size and scene.
        final IFaceDetector.ByteArrayCallback callback = new IFaceDetector.ByteArrayCallback(){
            @Override
            public void onDataReady(byte[] data) {
                transferOutput(data, faceParam, detectCallback, startTime);
            }
        };

        // The dense-point and attribute flags requested here also decide which tags transferOutput
        // accepts, so a tag that was not requested causes the face to be dropped.
        FaceDetectorManager.getInstance().detect(callback, input, faceParam.mVideoFormat,
                faceParam.mWidth, faceParam.mHeight, faceParam.mRotation,
                faceParam.mMirror, faceParam.mCurDetectScene, faceParam.mCurDetectTrigger,
                adaptiveDetect, faceParam.mCurrentFps <= 15, faceParam.mNeed240DenseFacePoints,
                faceParam.mNeedFaceAttr, faceParam.hasFaceDetFreq, faceParam.hasNoFaceDetFreq);
    }


    @Override
    public void detect(final EngineInput input,
                       final DetectCallback detectCallback) {
        FaceEngineInput faceInput = (FaceEngineInput) input;
        // Uses the same 15 fps threshold as the buffer path: 0 at or below 15, 1 above.
        faceInput.adaptiveDetectMode = faceInput.fps <= 15 ? 0 : 1;
        final long startTime = SystemClock.elapsedRealtime();
        mFaceProcessStats.start();

        // The engine is looked up on each call. When it is missing, the caller still gets a
        // callback, with null output.
        FaceEngine engine = (FaceEngine) EngineManager.getInstance()
                .getEngine(1);
        if (engine != null) {
            engine.detect(new EngineOutputCallback() {
                @Override
                public void onOutput(EngineOutput engineOutput) {
                    long endTime = SystemClock.elapsedRealtime();
                    // A null engine output is still passed on, just without timing, size or scene.
                    if (engineOutput != null) {
                        engineOutput.detectCost = endTime - startTime;
                        engineOutput.width = input.getFrameInfo().width;
                        engineOutput.height = input.getFrameInfo().height;
                        engineOutput.scene = ((FaceEngineInput) input).scene;

                        // Only outputs with at least one face feed the average. This path sends it
                        // to AlgoStatsReporter, while the buffer path sends it to the manager.
                        if (!((FaceEngineOutput) engineOutput).faceInfos.isEmpty()) {
                            mFaceProcessStats.endFrame();
                            AlgoStatsReporter.getInstance().setFaceProcessCost(mFaceProcessStats.getAverageCost());
                        }
                    }
                    detectCallback.onEngineOutput((FaceEngineOutput) engineOutput);
                }
            }, input);
        } else {
            detectCallback.onEngineOutput((FaceEngineOutput) null);
        }
    }

    /**
     * Decodes the native-order float stream into one FaceAttribute per valid face record, updates
     * the face and trigger transition state, then publishes and delivers the result. Empty data
     * gives null output, while data without any valid face gives an empty list.
     */
    private void transferOutput(byte[] data, final FaceDetectParam faceParam,
                                DetectCallback detectCallback,
                                long startTime) {
        long endTime = SystemClock.elapsedRealtime();
        DetectResult result = new DetectResult();

        DetectInfo detectInfo = new DetectInfo();
        detectInfo.detectCost = endTime - startTime;
        detectInfo.width = faceParam.mWidth;
        detectInfo.height = faceParam.mHeight;
        detectInfo.scene = faceParam.mCurDetectScene;
        ArrayList<IFaceDetector.FaceAttribute> output = new ArrayList<>();

        // No bytes means no faces. Changes to absent face and zero trigger are still reported
        // before the null output is published.
        if (data.length == 0) {
            faceDetectResultChanged(detectInfo, false);
            triggerDetectResultChanged(detectInfo, 0);
            publish(null, detectInfo);
            result.output = null;
            result.detectInfo = detectInfo;
            detectCallback.onDetectResult(result);
            return;
        }

        // Each value is a 4-byte float in native order. Trailing bytes that do not fill a whole
        // float are not visible through the float view.
        FloatBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // ORs the trigger values of every record that has a tag 5 entry, including records dropped
        // later. For example, triggers 1 and 4 give 5.
        int triggerInfos = 0;
        // parse output
        while (byteBuffer.hasRemaining()) {
            // A record is a count of the floats that follow, then entries of tag, size and
            // payload, and a count larger than what is left ends parsing of the whole buffer. For
            // example, 7, 1, 5, 3, 10, 20, 110, 140 is one record: face id 3 with box 10, 20, 110,
            // 140.
            int oneSize = (int)byteBuffer.get();

            if (oneSize > byteBuffer.remaining()) {
                Logger.w(TAG, "invalid oneSize:%d remainingSize:%d", oneSize, byteBuffer.remaining());
                break;
            }

            // endPosition marks where the next record starts, so a record can be skipped even when
            // its entries were only partly read.
            int endPosition = byteBuffer.position() + oneSize;
            IFaceDetector.FaceAttribute faceAttribute = new IFaceDetector.FaceAttribute();
            // Pose values stay -1 when the record has no tag 3 entry. Pitch -1 with yaw -1 falls
            // in the open band below, so such faces get eyeOpen true.
            float yaw = -1;
            float pitch = -1;
            float roll = -1;
            int trigger = 0;
            while (byteBuffer.position() < endPosition) {
                // Tag and size are both stored as floats. A size larger than the floats left stops
                // this record.
                float tag = byteBuffer.get();
                int dataSize;
                if (byteBuffer.hasRemaining()) {
                    dataSize = (int)byteBuffer.get();
                    if (dataSize > byteBuffer.remaining()) {
                        Logger.w(TAG, "invalid data_size:%d remainingSize:%d", dataSize, byteBuffer.remaining());
                        break;
                    }
                } else {
                    Logger.w(TAG, "invalid tag");
                    break;
                }

                // Tag 1 always reads five floats, the id and then left, top, right, bottom,
                // whatever the size value says.
                if (tag == 1.0F) {
                    faceAttribute.faceId = byteBuffer.get();

                    RectF rect = new RectF();
                    rect.left = byteBuffer.get();
                    rect.top = byteBuffer.get();
                    rect.right = byteBuffer.get();
                    rect.bottom = byteBuffer.get();

                    faceAttribute.faceBorder = rect;
                } else if (tag == 2.0F) {
                    ArrayList<Float> faceLandMarksList = new ArrayList<>();
                    for (int i = 0; i < dataSize; ++i) {
                        faceLandMarksList.add(byteBuffer.get());
                    }
                    faceAttribute.faceLandMarksList = faceLandMarksList;
                } else if (tag == 3.0F) {
                    // Reads three floats in the order pitch, yaw, roll, whatever the size value
                    // says.
                    pitch = byteBuffer.get();
                    yaw = byteBuffer.get();
                    roll = byteBuffer.get();
                } else if (tag == 4.0F) {
                    // The tag 4 payload is consumed so the position stays aligned, but it is not
                    // kept.
                    for (int i = 0; i < dataSize; ++i) {
                        byteBuffer.get(); // values are skipped
                    }
                } else if (tag == 5.0F) {
                    // Tag 5 carries one float, the trigger bits for this face.
                    trigger = (int) byteBuffer.get();
                    triggerInfos = triggerInfos | trigger;
                } else if (tag == 6.0F) {
                    ArrayList<Float> extendedLandmarksList = new ArrayList<>();
                    for (int i = 0; i < dataSize; ++i) {
                        extendedLandmarksList.add(byteBuffer.get());
                    }
                    faceAttribute.extendedLandmarksList = extendedLandmarksList;
                } else if (faceParam.mNeed240DenseFacePoints && tag == 7.0F) {
                    // Tags 7 and 8 are accepted only when dense points were requested. The first
                    // three floats become the iris list and the remaining size minus 3 floats
                    // become the eye landmarks.
                    ArrayList<Float> eyeIrisList = new ArrayList<>();
                    for (int i = 0; i < 3; ++i) {
                        eyeIrisList.add(byteBuffer.get());
                    }
                    faceAttribute.leftEyeIrisList = eyeIrisList;

                    ArrayList<Float> eyeLandMarksList = new ArrayList<>();
                    for (int i = 0; i < dataSize - 3; ++i) {
                        eyeLandMarksList.add(byteBuffer.get());
                    }
                    faceAttribute.leftEyeLandMarksList = eyeLandMarksList;
                } else if (faceParam.mNeed240DenseFacePoints && tag == 8.0F) {
                    ArrayList<Float> eyeIrisList = new ArrayList<>();
                    for (int i = 0; i < 3; ++i) {
                        eyeIrisList.add(byteBuffer.get());
                    }
                    faceAttribute.rightEyeIrisList = eyeIrisList;

                    ArrayList<Float> eyeLandMarksList = new ArrayList<>();
                    for (int i = 0; i < dataSize - 3; ++i) {
                        eyeLandMarksList.add(byteBuffer.get());
                    }
                    faceAttribute.rightEyeLandMarksList = eyeLandMarksList;
                } else if (faceParam.mNeed240DenseFacePoints && tag == 9.0F) {
                    ArrayList<Float> mouthLandMarksList = new ArrayList<>();
                    for (int i = 0; i < dataSize; ++i) {
                        mouthLandMarksList.add(byteBuffer.get());
                    }
                    faceAttribute.mouthLandMarksList = mouthLandMarksList;
                } else if (faceParam.mNeedFaceAttr && tag == 10.0F) {
                    // Tag 10 is accepted only when face attributes were requested, just as
                    // dense-point tags need mNeed240DenseFacePoints.
                    ArrayList<Float> faceAttrList = new ArrayList<>();
                    for (int i = 0; i < dataSize; ++i) {
                        faceAttrList.add(byteBuffer.get());
                    }
                    faceAttribute.faceAttrList = faceAttrList;
                } else {
                    // An unknown or unrequested tag stops this record. The check below then jumps
                    // to the record's end and drops the face.
                    Logger.w(TAG, "invalid tag:" + tag);
                    break;
                }
            }

            // if reading not finished
            if (byteBuffer.position() < endPosition) {
                // Realigns to the next record without adding the partly read face.
                byteBuffer.position(endPosition);
                Logger.w(TAG, "invalid data");
            } else if (faceAttribute.faceId != -1) {
                boolean eyeOpen;
                // Pitch from -20 to 12 with absolute yaw up to 20 means open. Pitch at least 18,
                // at most -25, or absolute yaw of 30 or more means closed. Anything in between
                // keeps the face's last value, or closed for a new id. For example, pitch 15 with
                // yaw 0 repeats the last decision.
                if (pitch >= -20 && pitch <= 12 && Math.abs(yaw) <= 20) {
                    eyeOpen = true;
                } else if (pitch >= 18 || pitch <= -25 || Math.abs(yaw) >= 30) {
                    eyeOpen = false;
                } else if (mFaceMap.containsKey(faceAttribute.faceId)) {
                    eyeOpen = mFaceMap.get(faceAttribute.faceId);
                } else {
                    eyeOpen = false;
                }
                // Stored even for clear-band decisions, so the next in-between frame has a value
                // to fall back on.
                mFaceMap.put(faceAttribute.faceId, eyeOpen);

                faceAttribute.openBigEye = eyeOpen;
                faceAttribute.pitch = pitch;
                faceAttribute.yaw = yaw;
                faceAttribute.roll = roll;
                faceAttribute.trigger = trigger;
                output.add(faceAttribute);
            }
        }

        // Presence and triggers are judged only on accepted faces. With none accepted, the trigger
        // report uses 0 even if a dropped record carried a trigger.
        if (output.isEmpty()) {
            faceDetectResultChanged(detectInfo, false);
            triggerDetectResultChanged(detectInfo, 0);
        } else {
            faceDetectResultChanged(detectInfo, true);
            triggerDetectResultChanged(detectInfo, triggerInfos);
            // This average covers only frames that had faces and is pushed to FaceDetectorManager.
            mFaceProcessStats.endFrame();
            FaceDetectorManager.getInstance().setAverageProcessCost(mFaceProcessStats.getAverageCost());
        }

        publish(output, detectInfo);
        result.output = output;
        result.detectInfo = detectInfo;
        detectCallback.onDetectResult(result);
    }

    /**
     * Sets faceStatusChanged and hasFace only when the status flips. When the status repeats,
     * those detectInfo fields are left untouched.
     */
    private void faceDetectResultChanged(DetectInfo detectInfo, boolean isFace) {
        if (mLastFaceStatus && !isFace) {
            mLastFaceStatus = false;
            detectInfo.faceStatusChanged = true;
            detectInfo.hasFace = false;
        } else if (!mLastFaceStatus && isFace){
            mLastFaceStatus = true;
            detectInfo.faceStatusChanged = true;
            detectInfo.hasFace = true;
        }
    }

    private void triggerDetectResultChanged(DetectInfo detectInfo, int triggerStatus) {
        // Only a move between zero and non-zero counts as a change. Going from 1 to 5 changes
        // neither the stored status nor detectInfo.
        if (mLastTriggerStatus == 0 && triggerStatus > 0) {
            mLastTriggerStatus = triggerStatus;
            detectInfo.triggerStatusChanged = true;
            detectInfo.hasTrigger = true;
        } else if (mLastTriggerStatus > 0 && triggerStatus == 0) {
            mLastTriggerStatus = triggerStatus;
            detectInfo.triggerStatusChanged = true;
            detectInfo.hasTrigger = false;
        }
    }

    /**
     * start marks a frame, endFrame adds that frame's elapsed time and count, and getAverageCost
     * divides the total by the count. For example, frames of 10, 12 and 14 ms give 12. Only one
     * start time is held, so a start call before the previous frame's endFrame replaces it.
     */
    class FaceProcessStats {
        private long frameCount = 0;
        private float totalCost = 0;

        private long startTime = 0;

        public void start() {
            startTime = SystemClock.elapsedRealtime();
        }

        public void endFrame() {
            long elapsedTime =  SystemClock.elapsedRealtime() - startTime;
            ++frameCount;
            totalCost += elapsedTime;
        }

        public synchronized float getAverageCost() {
            // Returns 0 until a frame has been recorded and the total cost is above zero.
            if (totalCost > 0 && frameCount > 0) {
                return totalCost/frameCount;
            }

            return 0;
        }

    }

}
