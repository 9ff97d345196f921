/*
 * Decodes the float stream from the photo tag model into one PhotoTagInfo holding named tag
 * scores, a score list, face boxes and a quality score. The stream is a run of blocks, each a
 * length followed by sections of section type, data length and data. Tag ids become names through
 * the static map that PhotoTagEngineJni fills while parsing labels. The same PhotoTagInfo object
 * is reused and cleared on each call.
 */
package com.valdanor.effect.aipin_wrapper.photo_tag;

import com.valdanor.core.log.Logger;
import com.valdanor.effect.aipin_wrapper.core.AipinModels;
import com.valdanor.effect.aipin_wrapper.core.EngineOutput;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Map;

public class PhotoTagEngineOutput extends EngineOutput {

    private static final String TAG = "Aipin.PhotoTagEngineOutput";
    private static final int PHOTO_TAG_SIZE = 2;
    private static final int FACE_POSITION_SIZE = 5;
    public PhotoTagInfo photoTagInfo = new PhotoTagInfo();

    @Override
    public void parseFromByteBuffer(byte[] output) {
        // Empty input clears photoTagInfo and returns, so no earlier result is reported.
        if (output == null || output.length == 0) {
            photoTagInfo.clear();
            return;
        }

        photoTagInfo.clear();
        ByteBuffer outputNio = ByteBuffer.wrap(output);
        outputNio.order(ByteOrder.nativeOrder());

        FloatBuffer outputData = outputNio.asFloatBuffer();

        while (outputData.hasRemaining()) {
            // read rect size
            int wholeSize = (int) outputData.get();
            // A block longer than what is left ends the whole parse, and sections already decoded
            // stay in photoTagInfo.
            if (wholeSize > outputData.remaining()) {
                Logger.error(TAG, "invalid wholeSize: %d remainingSize: %d", wholeSize, outputData.remaining());
                break;
            }
            int leftSize = wholeSize + outputData.position();
            // Sections are read until the block end, and a later section of the same type replaces
            // an earlier one.
            while (outputData.position() < leftSize) {
                // Section types are compared as exact floats from 1 to 4.
                float tagName = outputData.get();
                if (!outputData.hasRemaining()) {
                    Logger.error(TAG, "invalid tag");
                    break;
                }

                int dataSize = (int) outputData.get();
                if (dataSize > outputData.remaining()) {
                    Logger.error(TAG, "invalid data_size: %d remainingSize: %d", dataSize, outputData.remaining());
                    break;
                }

                if (tagName == 1.0f) {
                    // tag id and score pairs
                    ArrayList<PhotoTagInfo.TagEntry> tags = new ArrayList<>();
                    // An odd data length cannot form whole pairs, so the section is dropped and
                    // the rest of the block is abandoned.
                    if (dataSize % PHOTO_TAG_SIZE == 0) {
                        int size = dataSize / PHOTO_TAG_SIZE;
                        for (int i = 0; i < size; i++) {
                            PhotoTagInfo.TagEntry entry = new PhotoTagInfo.TagEntry();
                            int Idx = (int) outputData.get();
                            if (getTagsMap().containsKey(Idx)) {
                                entry.tagName = getTagsMap().get(Idx);
                            } else {
                                entry.tagName = getTagsMap().get(0);
                            }
                            entry.tagScore = outputData.get();
                            tags.add(entry);
                        }
                        photoTagInfo.tags = tags;
                    } else {
                        Logger.error(TAG, "invalid Tag number");
                        break;
                    }
                } else if (tagName == 2.0f) {
                    // scores
                    ArrayList<Float> scores = new ArrayList<Float>();
                    for (int i = 0; i < dataSize; i++) {
                        scores.add(outputData.get());
                    }
                    photoTagInfo.scores = scores;
                } else if (tagName == 3.0f) {
                    // face positions
                    ArrayList<PhotoTagInfo.FacePosition> faces = new ArrayList<>();
                    // Each face takes five floats, in the order left, top, right, bottom, score; a
                    // length of 10 gives two faces, and a length that is not a multiple of five
                    // abandons the block.
                    if (dataSize % FACE_POSITION_SIZE == 0) {
                        int size = dataSize / FACE_POSITION_SIZE;
                        for (int i = 0; i < size; i++) {
                            PhotoTagInfo.FacePosition position = new PhotoTagInfo.FacePosition();
                            position.left = outputData.get();
                            position.top = outputData.get();
                            position.right = outputData.get();
                            position.bottom = outputData.get();
                            position.score = outputData.get();
                            faces.add(position);
                        }
                        photoTagInfo.faces = faces;
                    } else {
                        Logger.error(TAG, "invalid face position number");
                        break;
                    }
                } else if (tagName == 4.0f) {
                    // quality score
                    photoTagInfo.qualityScore = outputData.get();
                }

            }
            // After a break inside the block, the position jumps to the block end so the next
            // block's length is read from the right place.
            if (outputData.position() < leftSize) {
                outputData.position(leftSize);
                Logger.error(TAG, "invalid data");
            }
        }
    }

    /**
     * Returns the static map shared with PhotoTagEngineJni; its names come from the labels that
     * class parsed into it.
     */
    public Map<Integer, String> getTagsMap() {
        return AipinModels.PhotoTag.tagMap;
    }

    public static class PhotoTagInfo {

        public ArrayList<TagEntry> tags = null;
        public ArrayList<Float> scores = null;
        public ArrayList<FacePosition> faces = null;
        public float qualityScore = 0.f;

        /**
         * Only the three lists are reset; qualityScore keeps its last value until a quality
         * section is read again.
         */
        public void clear() {
            tags = null;
            scores = null;
            faces = null;
        }

        public static class TagEntry {
            public String tagName;
            public float tagScore = 0.f;
        }

        public static class FacePosition {
            public float left = 0.f;
            public float top = 0.f;
            public float right = 0.f;
            public float bottom = 0.f;
            public float score = 0.f;
        }
    }
}
