/*
 * Response entity holding a signature string and a bucket_tag string on top of the base entity's
 * fields.
 */
package com.valdanor.foundation.uikit.upload.signUploader;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class UploadSignResponse extends BaseHttpEntity {

    public String signature;

    public String bucket_tag;
}
