/*
 * Pairs a filter model with a clip start and end position for one effect; both positions start at
 * 0, and setClipPos stores them as given without checking their order.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.FilterModel;

public class EffectModel {
    private FilterModel mFilterModel;
    private int mClipStartPos = 0;
    private int mClipEndPos = 0;

    public void setFilterModel(FilterModel model) {
        this.mFilterModel = model;
    }

    public void setClipPos(int start, int end) {
        mClipStartPos = start;
        mClipEndPos = end;
    }

    public int getClipStartPos() {
        return mClipStartPos;
    }

    public int getClipEndPos() {
        return mClipEndPos;
    }

    public FilterModel getFilterModel() {
        return mFilterModel;
    }
}
