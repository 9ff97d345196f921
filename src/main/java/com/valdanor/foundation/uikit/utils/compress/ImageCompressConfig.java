/*
 * Holds image-compression settings parsed from JSON by the keys in the SerializedName annotations,
 * with the field initialisers as defaults. The processor reads the first-pass resolution and
 * quality, the second-pass pair, the byte-length cap and its two override flags, the sampling
 * policy and the output format. The integer format code is mapped to a Bitmap.CompressFormat only
 * when it is read.
 */
package com.valdanor.foundation.uikit.utils.compress;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class ImageCompressConfig {

    /**
     * Integer codes accepted in compress_format; getCompressFormat maps each one to the matching
     * Bitmap format.
     */
    public static final int COMPRESS_FORMAT_JPEG = 0;
    public static final int COMPRESS_FORMAT_PNG = 1;
    public static final int COMPRESS_FORMAT_WEBP = 2;

    /**
     * Sampling policies for over-limit images: NEAR sets a BitmapFactory sample size, BILINEAR
     * rescales the decoded bitmap with filtering so its longer side equals the limit, and BOTH
     * does the first and then the second.
     */
    public static final int SAMPLE_POLICY_NEAR = 0;
    public static final int SAMPLE_POLICY_BILINEAR = 1;
    public static final int SAMPLE_POLICY_BOTH = 2;

    @SerializedName("business_id")
    private String businessId;

    @SerializedName("compress_format")
    private int compressFormat = COMPRESS_FORMAT_JPEG;

    @Deprecated
    @SerializedName("is_keep_exif")
    private boolean isKeepExif = false;

    @SerializedName("save_exif_way")
    private int saveExifWay = 0;

    /**
     * Quality for the first compression pass, on the 0 to 100 scale that Bitmap.compress takes.
     */
    @SerializedName("compress_quality")
    private int compressQuality = 75;

    /**
     * Edge length in pixels: an image with either side at or above it is downscaled during the
     * first decode.
     */
    @SerializedName("limit_resolution")
    private int limitResolution = 1920;

    /**
     * This resolution and subCompressQuality are used together for the second pass, which runs
     * only when the first pass exceeds limitFileLength and allowSizeOver is false.
     */
    @SerializedName("sub_limit_resolution")
    private int subLimitResolution = 1280;

    @SerializedName("sub_compress_quality")
    private int subCompressQuality = 60;

    /**
     * Byte cap on the compressed output, 300 * 1024 = 307200 by default.
     */
    @SerializedName("limit_file_length")
    private long limitFileLength = 300 * 1024;

    /**
     * When true, an image below limitResolution on both sides is still passed through a scale to
     * the limit after decoding.
     */
    @SerializedName("is_match_limit_resolution")
    private boolean isMatchLimitResolution = false;

    /**
     * Disables both the second pass and the final size rejection, so the first-pass output is kept
     * whatever its length.
     */
    @SerializedName("allow_size_over")
    private boolean allowSizeOver = false;

    @SerializedName("sample_policy")
    private int samplePolicy = SAMPLE_POLICY_BILINEAR;

    @SerializedName("remove_exif_by_backend")
    private boolean removeExifByBackEnd = true;

    @SerializedName("caculate_policy")
    private int compressPolicy;

    private String compressSavePath;

    /**
     * When true, output still over limitFileLength after the second pass is returned instead of
     * failing with an empty array.
     */
    @SerializedName("force_compress")
    private boolean forceCompress = false;

    public int getSaveExifWay() {
        return saveExifWay;
    }

    public void setSaveExifWay(int saveExifWay) {
        this.saveExifWay = saveExifWay;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public long getLimitFileLength() {
        return limitFileLength;
    }

    public void setLimitFileLength(long limitFileLength) {
        this.limitFileLength = limitFileLength;
    }

    public int getLimitResolution() {
        return limitResolution;
    }

    public void setLimitResolution(int limitResolution) {
        this.limitResolution = limitResolution;
    }

    public int getCompressQuality() {
        return compressQuality;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    public boolean isMatchLimitResolution() {
        return isMatchLimitResolution;
    }

    public void setMatchLimitResolution(boolean matchLimitResolution) {
        isMatchLimitResolution = matchLimitResolution;
    }

    public boolean isKeepExif() {
        return isKeepExif;
    }

    public void setKeepExif(boolean keepExif) {
        isKeepExif = keepExif;
    }

    public boolean isAllowSizeOver() {
        return allowSizeOver;
    }

    public void setAllowSizeOver(boolean allowSizeOver) {
        this.allowSizeOver = allowSizeOver;
    }

    public int getCompressPolicy() {
        return compressPolicy;
    }

    public void setCompressPolicy(int compressPolicy) {
        this.compressPolicy = compressPolicy;
    }

    public boolean isRemoveExifByBackEnd() {
        return removeExifByBackEnd;
    }

    public void setRemoveExifByBackEnd(boolean removeExifByBackEnd) {
        this.removeExifByBackEnd = removeExifByBackEnd;
    }

    @Override
    public String toString() {
        return "ImageCompressConfig " +
                " businessId " + businessId +
                " isKeepExif " + isKeepExif +
                " compressQuality " + compressQuality +
                " allowSizeOver " + allowSizeOver +
                " limitFileLength " + limitFileLength +
                " limitResolution " + limitResolution +
                " isMatchLimitResolution " + isMatchLimitResolution +
                " saveExifWay " + saveExifWay;
    }

    public int getSubLimitResolution() {
        return subLimitResolution;
    }

    public void setSubLimitResolution(int subLimitResolution) {
        this.subLimitResolution = subLimitResolution;
    }

    public int getSubCompressQuality() {
        return subCompressQuality;
    }

    public void setSubCompressQuality(int subCompressQuality) {
        this.subCompressQuality = subCompressQuality;
    }

    public String getCompressSavePath() {
        return compressSavePath;
    }

    public void setCompressSavePath(String compressSavePath) {
        this.compressSavePath = compressSavePath;
    }

    public int getSamplePolicy() {
        return samplePolicy;
    }

    public void setSamplePolicy(int samplePolicy) {
        this.samplePolicy = samplePolicy;
    }

    /**
     * Unknown codes fall back to JPEG, so a bad config value never yields a null format.
     */
    public Bitmap.CompressFormat getCompressFormat() {
        switch (compressFormat) {
            case COMPRESS_FORMAT_JPEG:
                return Bitmap.CompressFormat.JPEG;
            case COMPRESS_FORMAT_PNG:
                return Bitmap.CompressFormat.PNG;
            case COMPRESS_FORMAT_WEBP:
                return Bitmap.CompressFormat.WEBP;
            default:
                return Bitmap.CompressFormat.JPEG;
        }
    }

    public void setCompressFormat(int compressFormat) {
        this.compressFormat = compressFormat;
    }

    public boolean isForceCompress() {
        return forceCompress;
    }

    public void setForceCompress(boolean forceCompress) {
        this.forceCompress = forceCompress;
    }
}
