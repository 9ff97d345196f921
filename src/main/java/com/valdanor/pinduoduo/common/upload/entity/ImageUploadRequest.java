package com.valdanor.pinduoduo.common.upload.entity;

import com.valdanor.pinduoduo.common.upload.callback.IUploadImageCallback;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.listener.ImageUploadListener;
import com.valdanor.pinduoduo.common.upload.report.MediaTypeResolver;

/**
 * An image upload, from a file or from bytes held in memory.
 */
public class ImageUploadRequest extends UploadRequest {
    private byte[] imageBytes;
    private String channel;
    private int uploadType;
    private ImageUploadListener imageUploadListener;

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public String getChannel() {
        return channel;
    }

    public ImageUploadListener getImageUploadListener() {
        return imageUploadListener;
    }

    /**
     * An image sent from memory has no file name to tell its type; its bytes tell it.
     */
    @Override
    public String getMediaType() {
        String mediaType = super.getMediaType();
        if ((mediaType == null || mediaType.isEmpty()) && imageBytes != null) {
            return MediaTypeResolver.getMediaTypeByContent(imageBytes);
        }
        return mediaType;
    }

    @Override
    public long getFileSize() {
        return imageBytes != null ? imageBytes.length : super.getFileSize();
    }

    @Override
    public int getFileType() {
        return 2;
    }

    public boolean isExifSuccess() {
        return false;
    }

    public boolean isExifSensitive() {
        return false;
    }

    public String getSensitiveExifInfo() {
        return "";
    }

    /**
     * "bytes" when the image is sent from memory, "file" otherwise.
     */
    public String getImageOperationType() {
        return imageBytes != null ? "bytes" : "file";
    }

    @Override
    public String toString() {
        return "ImageUploadRequest{filePath='" + filePath + "', bytes=" + (imageBytes == null ? 0 : imageBytes.length)
                + ", bucket='" + bucket + "', channel='" + channel + "', uploadType=" + uploadType + '}';
    }

    public static class Builder {
        private final ImageUploadRequest request = new ImageUploadRequest();

        public static Builder create() {
            return new Builder();
        }

        public Builder setUploadPolicy(UploadPolicy policy) {
            request.uploadPolicy = policy;
            return this;
        }

        public Builder setChannel(String channel) {
            request.channel = channel;
            return this;
        }

        public Builder setBucketTag(String bucketTag) {
            request.bucket = bucketTag;
            return this;
        }

        public Builder setUploadType(int uploadType) {
            request.uploadType = uploadType;
            return this;
        }

        public Builder setCallback(IUploadImageCallback callback) {
            request.imageUploadListener = callback;
            return this;
        }

        public Builder setFilePath(String filePath) {
            request.filePath = filePath;
            return this;
        }

        public Builder setBytes(byte[] bytes) {
            request.imageBytes = bytes;
            return this;
        }

        public ImageUploadRequest build() {
            return request;
        }
    }
}
