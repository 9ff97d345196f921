package com.valdanor.pinduoduo.common.upload.entity;

/**
 * Kinds of upload task and the environment uploads run against.
 */
public class UploadTaskType {
    public enum UploadMode {
        IMAGE_UPLOAD,
        FILE_UPLOAD,
        VIDEO_UPLOAD,
        VIDEO_PIPELINE_UPLOAD
    }

    public enum Environment {
        DEFAULT_ENVIRONMENT
    }
}
