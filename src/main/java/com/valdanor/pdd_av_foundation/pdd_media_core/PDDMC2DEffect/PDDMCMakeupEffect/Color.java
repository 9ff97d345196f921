/*
 * Holds a color's red, green and blue channels as floats.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DEffect.PDDMCMakeupEffect;

public class Color {
    public float r;
    public float g;
    public float b;
}
