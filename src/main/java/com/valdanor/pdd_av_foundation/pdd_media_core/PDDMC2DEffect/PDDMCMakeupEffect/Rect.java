/*
 * Float rectangle given by its origin and its size.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DEffect.PDDMCMakeupEffect;

public class Rect {
    public float x;
    public float y;
    public float width;
    public float height;
}
