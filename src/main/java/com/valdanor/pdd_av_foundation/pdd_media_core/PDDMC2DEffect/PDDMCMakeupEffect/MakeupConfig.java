/*
 * Bundles a standard face size with the list of makeup models.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DEffect.PDDMCMakeupEffect;

import java.util.List;

public class MakeupConfig {
    public StandardFaceSize standardFaceSize;
    public List<MakeupModel> filters;
}
