/*
 * Describes one image's memory-cache state: whether it is cached, the requested size,
 * transformation id, signature and load model, plus the decoded bitmap's pixel size and clarity
 * level, which only their setters fill in. The full constructor derives realLoadUrl from the
 * payload, and toString renders every field except payload in one string.
 */
package com.bumptech.glide.a;

public class MemoryCacheInfo {
    /**
     * These three ints stay 0 until their setters run, so toString shows 0 for a bitmap whose size
     * was never recorded.
     */
    private int bitmapClarityLevel;
    private int bitmapHeight;
    private int bitmapWidth;
    private String signature;
    private String transformationId;
    private String realLoadUrl;
    private Object payload;
    private int width;
    private int height;
    /**
     * Final, so the cached flag is fixed at construction; the single-argument constructor leaves
     * every other field at null or 0.
     */
    private final boolean isInMemoryCache;

    /**
     * 内存缓存 info
     */
    public MemoryCacheInfo(boolean isInMemoryCache) {
        this.isInMemoryCache = isInMemoryCache;
    }

    public MemoryCacheInfo(boolean isInMemoryCache,int width, int height,
            String transformationId, String signature,Object payload) {
        this.isInMemoryCache = isInMemoryCache;
        this.width = width;
        this.height = height;
        this.transformationId = transformationId;
        this.signature = signature;
        this.payload = payload;
        // Only a String payload becomes realLoadUrl; any other model object, or null, leaves it
        // null.
        if (payload instanceof String) {
            this.realLoadUrl = (String) payload;
        }
    }

    public boolean isInMemoryCache() {
        return isInMemoryCache;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public String transformationId() {
        return transformationId;
    }

    @Deprecated
    public String realLoadUrl() {
        return realLoadUrl;
    }

    public String signature() {
        return signature;
    }

    /**
     * Replacing the payload does not update realLoadUrl, which keeps whatever the constructor
     * derived.
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * 实际像素宽
     */
    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    /**
     * 实际像素高
     */
    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    /**
     * 清晰度大小
     */
    public void setBitmapClarityLevel(int bitmapClarityLevel) {
        this.bitmapClarityLevel = bitmapClarityLevel;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so an unset value prints as 'null'.
        return "MemoryCacheInfo{" +
                "isInMemoryCache=" + isInMemoryCache +
                ", width=" + width +
                ", height=" + height +
                ", bitmapWidth=" + bitmapWidth +
                ", bitmapHeight=" + bitmapHeight +
                ", bitmapClarityLevel=" + bitmapClarityLevel +
                ", transformationId='" + transformationId + '\'' +
                ", realLoadUrl='" + realLoadUrl + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
