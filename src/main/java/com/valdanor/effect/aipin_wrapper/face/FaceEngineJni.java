/*
 * Bridges a JSON model configuration and per-frame inputs to a native face engine. init reads the
 * md5 and length arrays and the model path, then picks one of three native loaders by the config's
 * id; for the detect model it first checks the tuning thresholds. detect parses the input map,
 * sizes the raw-info count from the frame count and wraps the native byte arrays as ByteBuffers.
 * getModelStats and close forward straight to native methods, while detect refuses to run while
 * nativeHandle is 0.
 */
package com.valdanor.effect.aipin_wrapper.face;

import com.valdanor.effect.aipin_wrapper.core.EngineInput;
import com.valdanor.effect.aipin_wrapper.core.EngineUtils;
import com.valdanor.effect.aipin_wrapper.core.IEngineAiJni;
import com.valdanor.effect.aipin_wrapper.core.ModelConstants;
import com.valdanor.effect.aipin_wrapper.report.EngineReporter;

import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.valdanor.core.log.Logger;

/**
 * 人脸引擎，内部调用native方法加载人脸检测、dense、属性模型并获取检测输出
 */
public class FaceEngineJni implements IEngineAiJni {

    private static final String TAG = "Aipin.FaceEngineJni";

    /**
     * Read only by detect, which treats 0 as not loaded and reports an error.
     */
    private long nativeHandle = 0;

    /**
     * 根据配置中的模型id加载对应模型
     *
     * @param jsonStr 模型配置
     * @return 模型加载结果，参数非法或加载失败时返回100
     */
    @Override
    public int init(JSONObject jsonStr) {
        // This default of 100 is returned for an id that matches none of the three models, and
        // also after a JSONException, because the catch block only logs.
        int ret = 100;
        try {
            // getString and getJSONObject throw JSONException when a key is missing, which jumps
            // to the catch and leaves ret at 100. modelParam uses optJSONObject, so it may be
            // absent.
            String modelName = jsonStr.getString("id");

            // The md5 and length arrays are both built from config objects, using the entry that
            // MODEL_INFO_MAP holds for this model id.
            String[] md5 = EngineUtils.jsonToStringArray(jsonStr.getJSONObject("md5"),
                    ModelConstants.FaceModel.MODEL_INFO_MAP.get(modelName));
            String[] length = EngineUtils.jsonToStringArray(jsonStr.getJSONObject("length"),
                    ModelConstants.FaceModel.MODEL_INFO_MAP.get(modelName));

            // The model path comes from the nested aipin object and goes through
            // EngineUtils.getModelPath before it reaches any loader.
            JSONObject jsonByLocalInfo = jsonStr.getJSONObject("aipin");
            String modelPath = EngineUtils.getModelPath(jsonByLocalInfo.getString("modelPath"));
            JSONObject modelParamJson = jsonStr.optJSONObject("modelParam");

            // Only the detect model takes tuning values. Each one starts at a default and is
            // replaced by its modelParam key when that key is present; for example,
            // FaceAppearBorder 0.2 replaces the gate of -0.28.
            if (modelName.equals(ModelConstants.FaceModel.DETECT_ID)) {
                double gate = -0.28;
                double areaThresUpper = 0.9;
                double areaThresLower = 0.01;
                double kpqLikelyhoodThres = 0.7;
                double rectMeasureScale = 0.1;
                if (modelParamJson != null) {
                    gate = modelParamJson.optDouble("FaceAppearBorder", gate);
                    areaThresUpper = modelParamJson.optDouble("FaceAppearAreaUpperBound", areaThresUpper);
                    areaThresLower = modelParamJson.optDouble("FaceAppearAreaLowerBound", areaThresLower);
                    kpqLikelyhoodThres = modelParamJson.optDouble("KeypointAlpha", kpqLikelyhoodThres);
                    rectMeasureScale = modelParamJson.optDouble("rectMeasureRatio", rectMeasureScale);
                }
                // Every value must lie in its range before loading: gate -0.5 to 1.5, both area
                // bounds and the keypoint alpha 0 to 1, and the rect ratio 0 to 10. One value out
                // of range, such as FaceAppearAreaUpperBound 1.2, returns 100 without calling
                // native code.
                if (gate < -0.5 || gate > 1.5
                        || areaThresUpper < 0.0 || areaThresUpper > 1.0
                        || areaThresLower < 0.0 || areaThresLower > 1.0
                        || kpqLikelyhoodThres < 0.0 || kpqLikelyhoodThres > 1.0
                        || rectMeasureScale < 0.0 || rectMeasureScale > 10.0) {
                    Logger.d(TAG, "loadModel, AlmightyFaceDetectorSession: Invalid Json Param");
                    return 100;
                }
                // The values are narrowed to float for the native call, and its result code
                // becomes init's return value.
                ret = loadWithMd5(modelPath,
                        (float) gate,
                        (float) areaThresUpper,
                        (float) areaThresLower,
                        (float) kpqLikelyhoodThres,
                        (float) rectMeasureScale, md5, length);

            } else if (modelName.equals(ModelConstants.FaceModel.DENSE_ID)) {
                ret = loadWithDenseMd5(modelPath, md5, length);
            } else if (modelName.equals(ModelConstants.FaceModel.ATTRIBUTE_ID)) {
                ret = loadWithAttriMd5(modelPath, md5, length);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "init: " + e.toString());
        }
        return ret;
    }

    private native int loadWithMd5(String normalModelPath,
                                   float areaGate,
                                   float areaThresUpper,
                                   float areaThresLower,
                                   float kpqLikelyhoodThres,
                                   float rectMeasureScale,
                                   String[] modelMd5,
                                   String[] modelLength);

    private native int loadWithDenseMd5(String denseModelPath, String[] modelMd5, String[] modelLength);

    private native int loadWithAttriMd5(String attriModelPath, String[] modelMd5, String[] modelLength);

    private native boolean getModelStatsNative(String[] key, float[] timeList, int[] countList, int[] errorModelList);

    /**
     * 获取模型内部的推理相关的统计数据
     *
     * @param key            时间统计key
     * @param timeList       时间列表
     * @param countList      调用次数
     * @param errorModelList 检测结果
     * @return true 获取成功,false 获取失败
     */
    @Override
    public boolean getModelStats(String[] key, float[] timeList, int[] countList, int[] errorModelList) {
        // Forwards to native code without any handle check, unlike detect.
        return getModelStatsNative(key, timeList, countList, errorModelList);
    }

    /**
     * 人脸检测
     *
     * @param args 输入数据
     * @return 检测结果，模型未加载或无结果时返回null
     */
    @Override
    public ByteBuffer[] detect(Map<String, ByteBuffer> args) {
        FaceEngineInput faceEngineInput = new FaceEngineInput();
        faceEngineInput.parse(args);
        // Parsing runs before this check so that algoType is known for the error report. With no
        // loaded handle, detect reports error 3001 and returns null instead of calling native
        // code.
        if (nativeHandle == 0) {
            EngineReporter.getInstance(1).reportError(faceEngineInput.algoType, 3001, 1);
            return null;
        }
        EngineInput.ImageFrame minimalIntelligenceData = faceEngineInput.getImageFrame();
        int numOfRawInfos;
        // Frame counts up to 15 ask for 15 raw infos and anything larger asks for 30; for example,
        // 10 gives 15 and 16 gives 30.
        if (faceEngineInput.frameCount <= 15) {
            numOfRawInfos = 15;
        } else {
            numOfRawInfos = 30;
        }
        byte[][] result = detectNative(minimalIntelligenceData.data,
                minimalIntelligenceData.width,
                minimalIntelligenceData.height,
                minimalIntelligenceData.stride,
                minimalIntelligenceData.orientation,
                minimalIntelligenceData.scene,
                numOfRawInfos,
                faceEngineInput.algoType,
                faceEngineInput.daysPerGap,
                faceEngineInput.gapStartDate,
                faceEngineInput.numEncapsulatedFeatures,
                faceEngineInput.faceIdStartIndex,
                faceEngineInput.averageFaceNumPerPic,
                faceEngineInput.maskMode);

        // Each native byte array is wrapped without copying, one ByteBuffer per array in the same
        // order. A null or empty native result gives null, so callers must check for it.
        if (result != null && result.length > 0) {
            ByteBuffer[] byteBuffers = new ByteBuffer[result.length];
            for (int i = 0; i < result.length; i++) {
                byteBuffers[i] = ByteBuffer.wrap(result[i]);
            }
            return byteBuffers;
        }
        return null;
    }

    private native byte[][] detectNative(ByteBuffer imageBytes, int width, int height, int stride, int orientation, int scene, int numofRawInfo, int algo, int daysPerGap, int gapStartDate, int numEncapsulatedFeatures, int faceIdStartIndex, int avarageFaceNumPerPic, int maskMode);

    public native int[][] getAndResetActionRecord();

    /**
     * 关闭引擎
     */
    @Override
    public boolean close() {
        // Closes without checking nativeHandle and leaves the result to the native call.
        return closeNative();
    }

    private native boolean closeNative();
}
