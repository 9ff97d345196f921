/*
 * Reference width and height held by MakeupConfig alongside its makeup models.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DEffect.PDDMCMakeupEffect;

public class StandardFaceSize {
    public float width;
    public float height;
}
