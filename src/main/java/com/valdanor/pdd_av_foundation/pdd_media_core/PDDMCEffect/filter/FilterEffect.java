/*
 * Effect subclass whose only member is an empty nested callback interface.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.base.EffectBase;

public class FilterEffect extends EffectBase {
    public interface FilterCallback {

    }
}
