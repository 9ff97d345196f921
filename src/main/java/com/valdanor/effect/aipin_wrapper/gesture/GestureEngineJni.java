/*
 * Bridges the gesture model to native code. init reads the model id, the md5 and length strings
 * and the model path from a JSON config and passes them to the native loader. detect turns an
 * input map into one frame and returns the native results as byte buffers. close and getModelStats
 * pass straight through to native calls.
 */
package com.valdanor.effect.aipin_wrapper.gesture;

import com.valdanor.effect.aipin_wrapper.core.AipinModels;
import com.valdanor.effect.aipin_wrapper.core.EngineInput;
import com.valdanor.effect.aipin_wrapper.core.IEngineAiJni;
import com.valdanor.effect.aipin_wrapper.core.ModelConfigUtil;

import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureEngineJni implements IEngineAiJni {
    private long nativeHandle = 0L;

    @Override
    public int init(JSONObject config) {
        try {
            String id = config.getString("id");
            // md5s and lens are both drawn with the same component-name list for this id, so the
            // two arrays are built under the same key list.
            String[] md5s = ModelConfigUtil.getValues(config.getJSONObject("md5"), AipinModels.Gesture.componentNames.get(id));
            String[] lens = ModelConfigUtil.getValues(config.getJSONObject("length"), AipinModels.Gesture.componentNames.get(id));
            JSONObject jsonObject = config.getJSONObject("aipin");
            String modelPath = ModelConfigUtil.resolveModelPath(jsonObject.getString("modelPath"));

            // Only the gesture model id reaches the native loader, whose status is returned as is;
            // any other id, like a JSON error, falls through to 100.
            if (id.equals(AipinModels.Gesture.modelId)) {
                return loadWithMd5(modelPath, md5s, lens);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 100;
    }

    @Override
    public boolean getModelStats(String[] keys, float[] values, int[] count, int[] stage) {
        return getModelStatsNative(keys, values, count, stage);
    }

    @Override
    public ByteBuffer[] detect(Map<String, ByteBuffer> inputs) {
        GestureEngineInput converter = new GestureEngineInput();
        converter.parse(inputs);
        EngineInput.Frame in = converter.getFrame();
        byte[][] outputs = detectNative(
                in.data,
                in.width, in.height, in.xOffset, in.yOffset, in.angle,
                converter.modelInputWidth, converter.modelInputHeight, converter.format
        );
        // A null or empty native result gives null rather than an empty array; otherwise each byte
        // array is wrapped without copying, so the buffers share storage with the native output.
        if (outputs != null && outputs.length > 0) {
            ByteBuffer[] nioOut = new ByteBuffer[outputs.length];
            for (int i = 0; i < outputs.length; i++) {
                nioOut[i] = ByteBuffer.wrap(outputs[i]);
            }
            return nioOut;
        } else {
            return null;
        }
    }

    @Override
    public boolean close() {
        return closeNative();
    }

    private native int loadWithMd5(String modelPath, String[] md5s, String[] lens);

    private native boolean closeNative();

    private native boolean getModelStatsNative(String[] keys, float[] values, int[] timeCount, int[] stage);

    private native byte[][] detectNative(ByteBuffer yuvData, int w, int h, int xOffset, int yOffset, int angle,
                                         int modelInputWidth, int modelInputHeight, int format);
}
