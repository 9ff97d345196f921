/*
 * Decodes one frame of native face engine output into FaceInfo records. parseFromByteBuffer reads
 * the bytes as native-order floats arranged as a run of face blocks. Each block starts with its
 * length in floats, followed by entries of tag, size and payload; tags 1 to 10 fill the box,
 * landmarks, pose, trigger and the eye, mouth and attribute points. A block that is not read to
 * its end is skipped, and a face is kept only when tag 1 gave it an id. calcTriggerCount then ORs
 * together the trigger codes of the kept faces.
 */
package com.valdanor.effect.aipin_wrapper.face;

import android.graphics.RectF;

import com.valdanor.effect.aipin_wrapper.core.EngineOutput;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import com.valdanor.core.log.Logger;

/**
 * 人脸引擎在单张输入图片检测 抽象数据表示
 */
public class FaceEngineOutput extends EngineOutput {

    private String TAG = "aipin_wrapper.FaceEngineOutput";

    /**
     * 单个人脸的检测信息
     */
    public static class FaceInfo {
        // 人脸ID
        public float faceId = -1;
        // 人脸landmark数据
        public ArrayList<Float> faceLandMarksList = null;
        // 人脸框
        public RectF faceBorder = null;
        // 是否大眼
        public boolean openBigEye = false;
        // 人脸 pitch
        public float pitch = -1;
        // 人脸 yaw
        public float yaw = -1;
        // 人脸 roll
        public float roll = -1;
        // trigger表情动作状态
        public int trigger = 0;

        // 人脸脸部扩展点
        public ArrayList<Float> extendedLandmarksList = null;
        //人脸左眼球坐标点
        public ArrayList<Float> leftEyeIrisList = null;
        //人脸左眼周关键点
        public ArrayList<Float> leftEyeLandMarksList = null;
        //人脸右眼球坐标点
        public ArrayList<Float> rightEyeIrisList = null;
        //人脸右眼周关键点
        public ArrayList<Float> rightEyeLandMarksList = null;
        //人脸嘴巴点
        public ArrayList<Float> mouthLandMarksList = null;
        //人脸属性点
        public ArrayList<Float> faceAttrList = null;
    }

    // 解析得到的人脸信息
    public List<FaceInfo> faceInfos = new ArrayList<FaceInfo>();
    /**
     * 触发状态是否变化
     */
    public boolean triggerStatusChanged = false;
    /**
     * 人脸状态是否变化
     */
    public boolean faceStatusChanged = false;
    /**
     * 此次检测到触发
     */
    public boolean triggerAppear = false;
    /**
     * 此次检测到人脸
     */
    public boolean faceAppear = false;

    @Override
    public void parseFromByteBuffer(byte[] data) {
        super.parseFromByteBuffer(data);
        // Null or empty data clears faceInfos and returns, so no face is reported for this frame.
        if (data == null || data.length == 0) {
            faceInfos.clear();
            return;
        }
        // Floats are read in the device's byte order, so the producer must write native-order
        // 4-byte floats. A byte length that is not a multiple of 4 leaves its trailing bytes
        // unread.
        FloatBuffer floatBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 每帧原数据是一个一个人脸的数据的合集
        faceInfos.clear();
        while (floatBuffer.hasRemaining()) {
            // 第一个数字是当前人脸的数据的大小
            int oneSize = (int) floatBuffer.get();
            // A length that runs past the buffer end stops parsing for the whole frame, and faces
            // already added are kept.
            if (oneSize > floatBuffer.remaining()) {
                Logger.log(TAG, "invalid oneSize:%d remainingSize:%d", oneSize, floatBuffer.remaining());
                return;
            }
            // 当前人脸的结尾位置
            int oneBufferEndPosition = floatBuffer.position() + oneSize;
            FaceInfo faceInfo = new FaceInfo();
            float posePitch = -1;
            float poseYaw = -1;
            float poseRoll = -1;
            // The pose and trigger values are copied into faceInfo only when the block is read to
            // its end.
            int trigger = 0;
            // 循环解析当前人脸
            while (floatBuffer.position() < oneBufferEndPosition) {
                float tag = floatBuffer.get();
                // 判断边界，保证每个人脸的数据不会超出范围
                if (!floatBuffer.hasRemaining()) {
                    Logger.log(TAG, "invalid tag");
                    break;
                }
                int dataSize = (int) floatBuffer.get();
                if (dataSize > floatBuffer.remaining()) {
                    Logger.log(TAG, "invalid data_size:%d remainingSize:%d", dataSize, floatBuffer.remaining());
                    break;
                }
                // Tags 1, 3 and 5 read fixed counts of 5, 3 and 1 floats and ignore dataSize, so
                // the producer's sizes must equal those counts for the next tag to line up.
                if (tag == 1) {
                    faceInfo.faceId = floatBuffer.get();
                    //人脸框
                    RectF faceBorder = new RectF();
                    faceBorder.left = floatBuffer.get();
                    faceBorder.top = floatBuffer.get();
                    faceBorder.right = floatBuffer.get();
                    faceBorder.bottom = floatBuffer.get();
                    faceInfo.faceBorder = faceBorder;
                } else if (tag == 2) {
                    //人脸关键点
                    ArrayList<Float> points = new ArrayList<>();
                    for (int i = 0; i < dataSize; i++) {
                        points.add(floatBuffer.get());
                    }
                    faceInfo.faceLandMarksList = points;
                } else if (tag == 3) {
                    // 人脸pose
                    posePitch = floatBuffer.get();
                    poseYaw = floatBuffer.get();
                    poseRoll = floatBuffer.get();
                } else if (tag == 4) {
                    // 跳过该段数据
                    for (int i = 0; i < dataSize; i++) {
                        floatBuffer.get();
                    }
                } else if (tag == 5) {
                    // 人脸表情动作状态
                    trigger = (int) floatBuffer.get();
                } else if (tag == 6) {
                    //脸部扩展点
                    ArrayList<Float> points = new ArrayList<>();
                    for (int i = 0; i < dataSize; i++) {
                        points.add(floatBuffer.get());
                    }
                    faceInfo.extendedLandmarksList = points;
                } else if (tag == 7) {
                    //左眼球
                    ArrayList<Float> irisPoints = new ArrayList<>();
                    // Tag 7 and tag 8 payloads hold 3 iris values followed by dataSize - 3
                    // eye-contour values; for example, dataSize 19 gives 3 iris floats and 16
                    // contour floats.
                    for (int i = 0; i < 3; i++) {
                        irisPoints.add(floatBuffer.get());
                    }
                    faceInfo.leftEyeIrisList = irisPoints;
                    //左眼周点
                    ArrayList<Float> eyePoints = new ArrayList<>();
                    for (int i = 0; i < dataSize - 3; i++) {
                        eyePoints.add(floatBuffer.get());
                    }
                    faceInfo.leftEyeLandMarksList = eyePoints;
                } else if (tag == 8) {
                    //右眼球
                    ArrayList<Float> irisPoints = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        irisPoints.add(floatBuffer.get());
                    }
                    faceInfo.rightEyeIrisList = irisPoints;
                    //右眼周点
                    ArrayList<Float> eyePoints = new ArrayList<>();
                    for (int i = 0; i < dataSize - 3; i++) {
                        eyePoints.add(floatBuffer.get());
                    }
                    faceInfo.rightEyeLandMarksList = eyePoints;
                } else if (tag == 9) {
                    //人脸嘴巴点
                    ArrayList<Float> points = new ArrayList<>();
                    for (int i = 0; i < dataSize; i++) {
                        points.add(floatBuffer.get());
                    }
                    faceInfo.mouthLandMarksList = points;
                } else if (tag == 10) {
                    //人脸属性点
                    ArrayList<Float> attr = new ArrayList<>();
                    for (int i = 0; i < dataSize; i++) {
                        attr.add(floatBuffer.get());
                    }
                    faceInfo.faceAttrList = attr;
                } else {
                    // An unknown tag ends this face's loop, and the check below then jumps to the
                    // block end if any of the block is left.
                    Logger.log(TAG, "invalid tag:" + tag);
                    break;
                }
            }
            // 没有解析到结尾  进行跳跃处理
            if (floatBuffer.position() < oneBufferEndPosition) {
                ((Buffer) floatBuffer).position(oneBufferEndPosition);
                // A block not read to its end is dropped, and the position is set to its end so
                // the next face starts on its length float. A complete block is kept only if tag 1
                // gave an id other than -1.
                Logger.log(TAG, "invalid data");
            } else if (faceInfo.faceId != -1) { // 解析当前人脸数据成功
                faceInfo.pitch = posePitch;
                faceInfo.yaw = poseYaw;
                faceInfo.roll = poseRoll;
                faceInfo.trigger = trigger;
                faceInfos.add(faceInfo);
            }
        }
    }

    /**
     * 合并所有人脸的触发状态位
     */
    public int calcTriggerCount() {
        // This is a bitwise OR of each face's trigger, so it gives a combined bit set rather than
        // a count: triggers 1 and 4 give 5, and two faces that both have 2 give 2. An empty list
        // gives 0.
        int count = 0;
        for (FaceInfo faceInfo : faceInfos) {
            count |= faceInfo.trigger;
        }
        return count;
    }

}
