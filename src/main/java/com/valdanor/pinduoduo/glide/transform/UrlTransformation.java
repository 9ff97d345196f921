/*
 * Transformation that leaves every resource unchanged and exists only for its id. getId returns
 * the key given at construction, and Glide includes that id in its cache key, so different keys
 * keep separate cached results.
 */
package com.valdanor.pinduoduo.glide.transform;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

public class UrlTransformation implements Transformation {
    private final java.lang.String transformKey;

    public UrlTransformation(java.lang.String transformKey) {
        this.transformKey = transformKey;
    }

    @Override
    public java.lang.String getId() {
        return transformKey;
    }

    @Override
    public Resource transform(Resource resource, int outWidth, int outHeight) {
        return resource;
    }
}
