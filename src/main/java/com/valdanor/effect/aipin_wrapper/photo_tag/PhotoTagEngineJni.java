/*
 * Loads the photo tag model through native code and runs it on frames. init reads the model id,
 * the md5 and length strings, a version string and the model path from JSON. It then turns the
 * labels listed for that version into parallel name and threshold arrays and passes everything,
 * with a face version code, to the native loader. Parsing the labels also fills the shared
 * tag-id-to-name map that PhotoTagEngineOutput uses to name detected tags. detect converts the
 * inputs to one frame and wraps the native result arrays.
 */
package com.valdanor.effect.aipin_wrapper.photo_tag;

import com.valdanor.core.log.Logger;
import com.valdanor.effect.aipin_wrapper.core.AipinModels;
import com.valdanor.effect.aipin_wrapper.core.EngineInput;
import com.valdanor.effect.aipin_wrapper.core.IEngineAiJni;
import com.valdanor.effect.aipin_wrapper.core.ModelConfigUtil;

import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoTagEngineJni implements IEngineAiJni {
    public static final String TAG = "Aipin.PhotoTagEngineJni";
    private long nativeHandle = 0L;

    @Override
    public int init(JSONObject config) {
        try {
            String id = config.getString("id");
            String[] md5s = ModelConfigUtil.getValues(config.getJSONObject("md5"), AipinModels.PhotoTag.componentNames.get(id));
            String[] lens = ModelConfigUtil.getValues(config.getJSONObject("length"), AipinModels.PhotoTag.componentNames.get(id));

            String version = config.getString("version");
            int faceVersion;
            // The version string becomes the face version code for the loader: "20" gives 0, "21"
            // gives 1 and "22" gives 2, while any other value gives -1, which is still passed on.
            switch (version) {
                case "20":
                    faceVersion = 0;
                    break;
                case "21":
                    faceVersion = 1;
                    break;
                case "22":
                    faceVersion = 2;
                    break;
                default:
                    faceVersion = -1;
                    break;
            }

            JSONObject aipin = config.getJSONObject("aipin");
            String modelPath = ModelConfigUtil.resolveModelPath(aipin.getString("modelPath"));
            JSONObject modelParams = aipin.getJSONObject("modelParam");

            LabelGroup photoTagGroup = new LabelGroup();
            // Labels are looked up under the same version string; because this runs before the id
            // check, the tag map is filled even when the id does not match and 100 is returned.
            int ret = parseToLabelGroup(modelParams.optJSONObject("labels"), version, photoTagGroup);
            if (ret != 0) {
                return ret;
            }
            if (id.equals(AipinModels.PhotoTag.modelId)) {
                return loadWithMd5(modelPath, md5s, lens, photoTagGroup.labels, photoTagGroup.thresholds, faceVersion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(TAG, "fail to parse json %s", e.toString());
        }
        // 100 is the failure code shared with parseToLabelGroup, returned for a JSON error or for
        // an id other than the photo tag model.
        return 100;
    }

    /**
     * deviceLevel receives the version string. Only JSONException is caught here. A missing labels
     * object or missing version array returns 100.
     */
    private int parseToLabelGroup(JSONObject labels, String deviceLevel, PhotoTagEngineJni.LabelGroup dst) {
        try {
            JSONArray medium = labels == null ? null : labels.optJSONArray(deviceLevel);
            if (medium == null) {
                Logger.warn(TAG, "read local label.json error: no labels for version " + deviceLevel);
                return 100;
            }
            dst.labels = new String[medium.length()];
            dst.thresholds = new float[medium.length()];
            for (int i = 0; i < medium.length(); i++) {
                // Each element is reparsed from its text, so an element that is not a JSON object
                // raises JSONException and the method returns 100.
                JSONObject onePhototagMsg = new JSONObject(medium.get(i).toString());
                // Missing fields take org.json defaults: an empty name, id 0 and a NaN threshold.
                String tagName = onePhototagMsg.optString("tag_name");
                int tagId = onePhototagMsg.optInt("tag_id");
                float threshold = (float) onePhototagMsg.optDouble("threshold");
                // The shared map only gains or replaces entries here; a repeated tag_id keeps the
                // name read last, while labels and thresholds keep every element in array order.
                getTagMaps().put(tagId, tagName);
                dst.labels[i] = tagName;
                dst.thresholds[i] = threshold;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "read local label.json error: ", e);
            return 100;
        }

        // An empty array is rejected with 100 even though it parsed, so the loader never receives
        // zero labels.
        if (dst.labels.length == 0) {
            Logger.warn(TAG, "read local label.json error: length of the lists not match");
            return 100;
        } else {
            return 0;
        }
    }

    @Override
    public boolean getModelStats(String[] keys, float[] values, int[] count, int[] stage) {
        return getModelStatsNative(keys, values, count, stage);
    }

    @Override
    public ByteBuffer[] detect(Map<String, ByteBuffer> inputs) {
        PhotoTagEngineInput converter = new PhotoTagEngineInput();
        converter.parse(inputs);
        EngineInput.Frame in = converter.getFrame();
        byte[][] outputs = detectNative(
                in.data,
                in.width, in.height
        );
        // Null or empty native output gives null; otherwise each array is wrapped without copying.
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

    /**
     * Returns the static map shared with PhotoTagEngineOutput itself, so entries put here are the
     * ones used to name detected tags.
     */
    public Map<Integer, String> getTagMaps() {
        return AipinModels.PhotoTag.tagMap;
    }

    private native int loadWithMd5(String modelPath, String[] md5s, String[] lens, String[] labels, float[] thresholds, int faceDetectVersion);

    private native boolean closeNative();

    private native boolean getModelStatsNative(String[] keys, float[] values, int[] timeCount, int[] stage);

    private native byte[][] detectNative(ByteBuffer yuvData, int stage, int mode);

    /**
     * Index i of labels pairs with index i of thresholds, as filled by parseToLabelGroup.
     */
    public static class LabelGroup {
        public String[] labels = null;
        public float[] thresholds = null;
    }
}
