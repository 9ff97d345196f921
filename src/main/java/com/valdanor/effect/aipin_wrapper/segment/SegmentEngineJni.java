/*
 * Connects a segmentation engine to native code through the IEngineAiJni interface. init reads the
 * model id, its md5 and length values, the model path and a scene id from a JSON config and hands
 * them to native loading. detect unpacks the image and rotation from a map of buffers through
 * SegmentInput, runs native detection and wraps each returned byte array in a ByteBuffer. close
 * ends native use; the native side holds the loaded model between these calls.
 */
package com.valdanor.effect.aipin_wrapper.segment;

import com.valdanor.effect.aipin_wrapper.core.AipinInput;
import com.valdanor.effect.aipin_wrapper.core.EngineConstants;
import com.valdanor.effect.aipin_wrapper.core.IEngineAiJni;
import com.valdanor.effect.aipin_wrapper.core.ModelFileUtils;

import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentEngineJni implements IEngineAiJni {
    private static final String TAG = "aipin_wrapper.SegmentEngineJni";

    private native boolean closeNative();

    private native byte[][] detectNative(ByteBuffer byteBuffer, int imageWidth, int imageHeight,
                                         int imageChannelNum, int sourceType, int targetType,
                                         int rotateDegree);

    private native boolean getModelStatsNative(String[] modelVersoin, float[] modelParams,
                                               int[] modelParamsInteger, int[] poseOutputIds);

    private native int loadWithMd5(String modelDir, String[] fileList, String[] md5List, int effect_id);

    private long nativeHandle = 0;

    @Override
    public int init(JSONObject param) {
        int code;
        try {
            String modelID = param.getString("id");

            // Both arrays come from ModelFileUtils.getFileValues, fed by the "md5" or "length"
            // JSON object and the entry that EngineConstants.Model.modelFiles holds for this model
            // id, so the id must be known there.
            String model_file_md5[] = ModelFileUtils.getFileValues(param.getJSONObject("md5"), EngineConstants.Model.modelFiles.get(modelID));
            String model_file_length[] = ModelFileUtils.getFileValues(param.getJSONObject("length"), EngineConstants.Model.modelFiles.get(modelID));

            JSONObject aipinParam = param.getJSONObject("aipin");
            String absolutePath = ModelFileUtils.getAbsolutePath(aipinParam.getString("modelPath"));

            JSONObject modellParam = aipinParam.getJSONObject("modelParam");
            int sceneId = modellParam.getInt("sceneId");
            // The native load code is returned unchanged. Only JSON problems are turned into a
            // Java-side code.
            return loadWithMd5(absolutePath, model_file_md5, model_file_length, sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
            code = 100;
        }
        return code;
    }

    @Override
    public boolean getModelStats(String[] modelVersion, float[] modelParams,
                                 int[] modelParamsInteger, int[] poseOutputIds) {
        return getModelStatsNative(modelVersion, modelParams,
                modelParamsInteger, poseOutputIds);
    }

    @Override
    public ByteBuffer[] detect(Map<String, ByteBuffer> params) {
        SegmentInput params_wrapper = new SegmentInput();
        params_wrapper.setInputs(params);
        // The image fields and rotateDegree below are read only after setInputs has filled the
        // wrapper from the map.
        AipinInput.ImageData aipin_inputs = params_wrapper.getImageData();
        byte[][] outputs = detectNative(
                aipin_inputs.buffer, aipin_inputs.width, aipin_inputs.height,
                aipin_inputs.channelNum, aipin_inputs.sourceType, aipin_inputs.targetType,
                params_wrapper.rotateDegree);
        // A null or zero-length native result becomes null rather than an empty array, so callers
        // must check for null.
        if (outputs != null && outputs.length > 0) {
            ByteBuffer[] ret_arr = new ByteBuffer[outputs.length];
            for (int i = 0; i < outputs.length; ++i) {
                // ByteBuffer.wrap does not copy: each returned buffer is backed by the array the
                // native call produced.
                ret_arr[i] = ByteBuffer.wrap(outputs[i]);
            }
            return ret_arr;
        } else {
            return null;
        }
    }

    @Override
    public boolean close() {
        return closeNative();
    }
}
