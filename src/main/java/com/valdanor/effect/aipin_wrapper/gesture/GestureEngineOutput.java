/*
 * Decodes the float stream from the gesture model into a list of hands, each with an id, a score,
 * a box, key points and one trigger bit, and folds those bits into a single mask.
 * parseFromByteBuffer clears and refills handInfos on every call, so calcTriggerCount reflects
 * only the latest parse. Floats are read in native byte order after a leading value that is
 * skipped.
 */
package com.valdanor.effect.aipin_wrapper.gesture;

import android.graphics.RectF;

import com.valdanor.core.log.Logger;
import com.valdanor.effect.aipin_wrapper.core.EngineOutput;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestureEngineOutput extends EngineOutput {
    // model class id -> trigger bit flag
    private static Map<Integer, Integer> mHandTriggerType = new HashMap<Integer, Integer>() {
        {
            // Each mapped class gets its own bit, from 11 to 21; parseFromByteBuffer gives an
            // unmapped class bit 10, so every parsed hand carries exactly one bit.
            put(1, 1 << 18);
            put(2, 1 << 11);
            put(3, 1 << 12);
            put(4, 1 << 14);
            put(5, 1 << 13);
            put(6, 1 << 15);
            put(7, 1 << 16);
            put(8, 1 << 17);
            put(9, 1 << 19);
            put(10, 1 << 20);
            put(11, 1 << 21);
        }
    };
    private String TAG = "aipin_wrapper.gesture.GestureEngineOutput";
    public List<HandInfo> handInfos = new ArrayList<HandInfo>();
    public boolean triggerStatusChanged = false;
    public boolean triggerAppear = false;

    public static class HandInfo {
        public int handId = -1;
        public float handProb = 0.f;
        public RectF handLocations = null;
        public int numPoints = 0;
        public float[] points = null;
        public int classId = 0;
    }

    @Override
    public void parseFromByteBuffer(byte[] output) {
        super.parseFromByteBuffer(output);
        handInfos.clear();

        // Four bytes or fewer hold at most the skipped leading float, so there is no hand to read;
        // handInfos was already cleared above.
        if (output == null || output.length <= 4) {
            return;
        }

        ByteBuffer outputNio = ByteBuffer.wrap(output);
        outputNio.order(ByteOrder.nativeOrder());

        FloatBuffer outputData = outputNio.asFloatBuffer();

        // the leading value is not used
        outputData.get();
        while (outputData.hasRemaining()) {
            // read oneHand
            int oneHandSize = (int) outputData.get() - 1;
            // A size larger than what is left stops the parse of all remaining blocks, while hands
            // already added are kept.
            if (oneHandSize > outputData.remaining()) {
                Logger.error(TAG, "invalid oneSize:%d remainingSize:%d", oneHandSize, outputData.remaining());
                break;
            }
            int leftSize = oneHandSize + outputData.position();
            HandInfo handInfo = new HandInfo();

            // If one block holds several records, each overwrites the same HandInfo, so only the
            // block's last record is added.
            while (outputData.position() < leftSize) {
                // handID
                handInfo.handId = (int) outputData.get();

                // score
                handInfo.handProb = outputData.get();

                // handLocations
                RectF handRect = new RectF();
                handRect.left = outputData.get();
                // The box arrives in the order left, bottom, right, top, so fields are set one by
                // one rather than through RectF's constructor order.
                handRect.bottom = outputData.get();
                handRect.right = outputData.get();
                handRect.top = outputData.get();
                handInfo.handLocations = handRect;

                // numPoints
                handInfo.numPoints = (int) outputData.get();
                handInfo.points = new float[handInfo.numPoints * 2];

                // points
                for (int i = 0; i < handInfo.numPoints * 2; i++) {
                    handInfo.points[i] = outputData.get();
                }

                int classId = (int) outputData.get();
                if (mHandTriggerType.containsKey(classId)) {
                    handInfo.classId = mHandTriggerType.get(classId);
                } else {
                    // class id without a known trigger
                    handInfo.classId = 1 << 10;
                }
            }

            if (outputData.position() < leftSize) {
                Logger.info(TAG, "invalid gesture data");
            } else {
                handInfos.add(handInfo);
                Logger.info(TAG, "add one hand: id: " + handInfo.handId + ", prob: " + handInfo.handProb + ", class:" + handInfo.classId + ", rectF: " + handInfo.handLocations.toString());
            }
        }
    }

    /**
     * ORs the trigger bits of all parsed hands; for example, hands of class 1 and 2 give (1 << 18)
     * | (1 << 11) = 264192. Repeated classes add nothing, and an empty list gives 0.
     */
    public int calcTriggerCount() {
        int bitFlag = 0;
        for (HandInfo i : handInfos) {
            bitFlag |= i.classId;
        }
        return bitFlag;
    }
}
