/*
 * Gson model for the bucket-tag reply: the base entity's fields plus a data object whose
 * bucket_tag key fills bucketTag.
 */
package com.valdanor.foundation.uikit.upload.signUploader;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class UploadBucketResponse extends BaseHttpEntity {

    @SerializedName("data")
    public BucketData data;

    public static class BucketData {
        @SerializedName("bucket_tag")
        String bucketTag;
    }
}
