/*
 * Holds one colour filter's identity, source locations, strength and display state, with Gson
 * mapping the annotated fields to JSON keys. Two filters are equal when their LUT uris and names
 * match, and hashCode combines the same two fields. Whichever constructor runs sets the type flag.
 * However, getType resets it to 1 whenever the LUT uri is null or empty.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class FilterModel {

    @SerializedName("filter_local_path")
    private String mFilterLocalPath;  // The filter's local path
    @SerializedName("filter_url")
    private String mFilterLutUri;  // The filter's url.
    @SerializedName("filter_name")
    private String mFilterName;  // The filter's name.
    @SerializedName("filter_alpha")
    private float mFilterAlpha = 1.0f; // The filter's alpha.

    private boolean mIsChosen = true;  // Whether the filter is chosen

    private int mType = 1; // 0 when built with a LUT uri, 1 otherwise

    private int mSampleImageResId;             // The filter's sample image resource id.
    @SerializedName("filter_sample_url")
    private String mFilterSampleUrl;     // The filter's sample image url.

    /**
     * Leaves the paths, name and sample image unset; the field initialisers keep alpha at 1.0,
     * chosen true and type 1.
     */
    public FilterModel() {
    }

    /**
     * A name-only filter has no LUT uri, so its type is 1.
     */
    public FilterModel(String filterName, int sampleImageResId) {
        mFilterName = filterName;
        mType = 1;
        mSampleImageResId = sampleImageResId;
    }

    public FilterModel(String filterUri, int sampleImageResId, String filterName) {
        mFilterLutUri = filterUri;
        mFilterName = filterName;
        mType = 0;
        mSampleImageResId = sampleImageResId;
    }

    /**
     * Same as the three-argument constructor, but it also stores a local path; the path takes no
     * part in equality.
     */
    public FilterModel(String filterPath, String filterUri, int sampleImageResId, String filterName) {
        mFilterLocalPath = filterPath;
        mFilterLutUri = filterUri;
        mFilterName = filterName;
        mType = 0;
        mSampleImageResId = sampleImageResId;
    }

    public String getFilterLutUri() {
        return mFilterLutUri;
    }

    public String getFilterLocalPath() {
        return mFilterLocalPath;
    }

    public void setFilterLutUri(String filterUri) {
        mFilterLutUri = filterUri;
    }

    public void setFilterLocalPath(String filterPath) {
        mFilterLocalPath = filterPath;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public void setFilterName(String name) {
        mFilterName = name;
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two nulls as equal, so filters with no uri and no name match
        // each other.
        return obj instanceof FilterModel
                && TextUtils.equals(((FilterModel) obj).getFilterLutUri(), this.getFilterLutUri())
                && TextUtils.equals(((FilterModel) obj).getFilterName(), this.getFilterName());
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with null counted as 0, so equal filters share a hash.
        int result = mFilterLutUri == null ? 0 : mFilterLutUri.hashCode();
        result = 31 * result + (mFilterName == null ? 0 : mFilterName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return " FilterLutUri: " + mFilterLutUri + " FilterName: " + mFilterName;
    }

    public boolean isChosen() {
        return mIsChosen;
    }

    public void setChosen(boolean chosen) {
        mIsChosen = chosen;
    }

    public int getType() {
        // Overwrites the stored type, so a model built with an empty uri still reports 1. The
        // stored value then stays 1 even if a uri is set afterwards, until setType changes it.
        if (TextUtils.isEmpty(mFilterLutUri)) {
            mType = 1;
        }
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getSampleImageResId() {
        return mSampleImageResId;
    }

    public void setSampleImageResId(int sampleImageResId) {
        mSampleImageResId = sampleImageResId;
    }


    public String getFilterSampleUrl() {
        return mFilterSampleUrl;
    }

    public void setFilterSampleUrl(String mFilterSampleUrl) {
        this.mFilterSampleUrl = mFilterSampleUrl;
    }

    public float getFilterAlpha() {
        return mFilterAlpha;
    }

    public void setFilterAlpha(float filterAlpha) {
        mFilterAlpha = filterAlpha;
    }
}
