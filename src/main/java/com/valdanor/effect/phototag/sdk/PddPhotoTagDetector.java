/*
 * Runs photo tagging through the shared PhotoTagManager and turns its float-encoded result into a
 * PhotoTagResult for a DetectCallback. Image bytes are copied into a direct buffer that is reused
 * across calls. The result arrives asynchronously and is read as size-prefixed blocks. Each block
 * holds records of tag, dataSize and data: tag 1 holds id and score pairs, tag 2 features, tag 3
 * five-float face boxes, and tag 4 one score. Session listeners, the model version and the running
 * model ids are passed straight to the manager.
 */
package com.valdanor.effect.phototag.sdk;

import com.valdanor.almighty.bean.Listener;
import com.valdanor.almighty.service.ai.config.AiSessionState;
import com.valdanor.core.log.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PddPhotoTagDetector {
    private static final String TAG = "PddPhotoTagDetector";

    /**
     * Refreshed from the manager on each detect call and read later inside the result callback.
     */
    private Map<Integer, String> tagsMap;
    private int mBufferSize;
    private ByteBuffer mBuffer = null;
    private static int PHOTO_TAG_SIZE = 2;
    private static int FACE_POSITION_SIZE = 5;
    private DetectCallback mDetectCallback;

    public PddPhotoTagDetector(DetectCallback detectCallback) {
        this.mDetectCallback = detectCallback;
    }

    /**
     * 检测图片中的标签
     *
     * @param byteArray 图片数据
     */
    public void detectPhotoTag(byte[] byteArray, int size, int rotation) {
        // The direct buffer is reallocated only when the input length changes. Two 1000-byte
        // frames in a row share one buffer. Its capacity always equals the array length, so the
        // put below fills it exactly.
        if (mBuffer == null || mBufferSize != byteArray.length) {
            mBuffer = ByteBuffer.allocateDirect(byteArray.length);
            mBuffer.order(ByteOrder.nativeOrder());
            mBufferSize = byteArray.length;
        }
        ((Buffer) mBuffer).position(0);
        mBuffer.put(byteArray);

        tagsMap = PhotoTagManager.getInstance().getTagsMap();
        // An empty map is only logged; detection and parsing still go ahead, and tag names are
        // then looked up in the empty map.
        if (tagsMap.isEmpty()) {
            Logger.e(TAG, "no tags in your map");
        }

        PhotoTagManager.getInstance().detect(mBuffer, size, rotation, new PhotoTagSession.ResultCallback() {
            @Override
            public void onResult(byte[] tagResultBytes) {
                // Without a callback there is nowhere to deliver the result, so it is dropped.
                if (mDetectCallback == null) {
                    Logger.e(TAG, "callback invalid");
                    return;
                }

                // An empty result is reported as onDetect(null) rather than as an empty
                // PhotoTagResult.
                if (tagResultBytes.length == 0) {
                    mDetectCallback.onDetect(null);
                } else {
                    FloatBuffer floatBuffer = ByteBuffer.wrap(tagResultBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    PhotoTagResult tagResult = new PhotoTagResult();
                    while (floatBuffer.hasRemaining()) {
                        // Each outer block starts with its length in floats, not counting the
                        // length float itself.
                        final int wholeSize = (int) floatBuffer.get();
                        final int remainingSize = floatBuffer.remaining();
                        // A block that claims more floats than remain stops all parsing. The
                        // records already parsed are still delivered below.
                        if (wholeSize > remainingSize) {
                            Logger.w(TAG, "invalid wholeSize: %d remainingSize: %d", wholeSize, remainingSize);
                            break;
                        }
                        // For example, after the length float at position 0 with wholeSize 6, the
                        // block ends at position 7.
                        final int wholeEndPosition = floatBuffer.position() + wholeSize;

                        while (floatBuffer.position() < wholeEndPosition) {
                            float tag = floatBuffer.get();
                            if (floatBuffer.hasRemaining()) {
                                // Each record is a tag float, a dataSize float, and then the
                                // record's data. A tag with nothing after it counts as malformed.
                                int dataSize = (int) floatBuffer.get();
                                if (dataSize > floatBuffer.remaining()) {
                                    Logger.w(TAG, "invalid data_size: %d remainingSize: %d", dataSize, floatBuffer.remaining());
                                    break;
                                }
                                // Tags are matched as exact float values, since they are encoded
                                // as floats.
                                if (tag == 1.0F) {
                                    ArrayList<PhotoTagResult.Tag> tags = new ArrayList<>();
                                    // Tag data are (id, score) pairs, so dataSize 6 yields 3 tags.
                                    // An odd count abandons the rest of the block.
                                    if (dataSize % PHOTO_TAG_SIZE == 0) {
                                        dataSize = dataSize / PHOTO_TAG_SIZE;
                                        for (int i = 0; i < dataSize; i++) {
                                            PhotoTagResult.Tag photoTag = new PhotoTagResult.Tag();
                                            int tagId = (int) floatBuffer.get();
                                            if (tagsMap.containsKey(tagId)) {
                                                photoTag.name = tagsMap.get(tagId);
                                            } else {
                                                // Ids missing from the map take the name stored
                                                // under id 0.
                                                photoTag.name = tagsMap.get(0);
                                            }
                                            photoTag.score = floatBuffer.get();
                                            tags.add(photoTag);
                                        }
                                        // A later tag-1 record in the result replaces the earlier
                                        // list instead of adding to it.
                                        tagResult.tags = tags;
                                    } else {
                                        Logger.w(TAG, "invalid Tag number");
                                        break;
                                    }
                                } else if (tag == 2.0F) {
                                    ArrayList<Float> features = new ArrayList<>();
                                    for (int i = 0; i < dataSize; i++) {
                                        float feature = floatBuffer.get();
                                        features.add(feature);
                                    }
                                    tagResult.features = features;
                                } else if (tag == 3.0F) {
                                    ArrayList<PhotoTagResult.Face> faces = new ArrayList<>();
                                    // Each face takes five floats: left, top, right, bottom and
                                    // confidence. dataSize 10 gives 2 faces, and a count that is
                                    // not a multiple of 5 abandons the block.
                                    if (dataSize % FACE_POSITION_SIZE == 0) {
                                        dataSize = dataSize / FACE_POSITION_SIZE;
                                        for (int i = 0; i < dataSize; i++) {
                                            PhotoTagResult.Face face = new PhotoTagResult.Face();
                                            face.left = floatBuffer.get();
                                            face.top = floatBuffer.get();
                                            face.right = floatBuffer.get();
                                            face.bottom = floatBuffer.get();
                                            face.confidence = floatBuffer.get();
                                            faces.add(face);
                                        }
                                        tagResult.faces = faces;
                                    } else {
                                        Logger.w(TAG, "invalid face position number");
                                        break;
                                    }
                                } else if (tag == 4.0F) {
                                    // Tag 4 reads a single float. Any other tag value reads
                                    // nothing beyond its header.
                                    tagResult.score = floatBuffer.get();
                                }
                            } else {
                                Logger.w(TAG, "invalid tag");
                                break;
                            }
                        }
                        // After an early break or a short read, the position is moved to the block
                        // end so the next block's length float is read from the right place.
                        if (floatBuffer.position() < wholeEndPosition) {
                            ((Buffer) floatBuffer).position(wholeEndPosition);
                            Logger.w(TAG, "invalid data");
                        }
                    }

                    // Whatever was parsed is delivered, even when some records were skipped or
                    // malformed.
                    mDetectCallback.onDetect(tagResult);
                }
            }
        });
    }


    /**
     * 获取模型的版本信息
     *
     * @return 模型版本号
     */
    public int modelVersion() {
        return PhotoTagManager.getInstance().getModelVersion();
    }


    /**
     * 增加引擎创建结果的监听器
     *
     * @param listener 监听器
     */
    public boolean addCreateSessionListener(Listener<AiSessionState> listener) {
        // A null listener returns false without calling the manager.
        if (listener != null) {
            return PhotoTagManager.getInstance().addCreateSessionListener(listener);
        }
        return false;
    }

    /**
     * 移除引擎创建结果的监听器
     *
     * @param listener 监听器
     */
    public boolean removeCreateSessionListener(Listener<AiSessionState> listener) {
        if (listener != null) {
            return PhotoTagManager.getInstance().removeCreateSessionListener(listener);
        }
        return false;
    }

    /**
     * 查询当前运行中的模型id集合
     */
    public Set<String> getRunningModelIds() {
        return PhotoTagManager.getInstance().getRunningModelIds();
    }
}
