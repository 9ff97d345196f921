/*
 * Response holding a list of example image URLs under its data field.
 */
package com.valdanor.deliver.perfactInfo;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class DemoImageEntity extends BaseHttpEntity {
    public DemoImageData data;

    public static class DemoImageData {
        public List<String> image_urls;
    }
}
