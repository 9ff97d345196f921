/*
 * Path prefix and base name that MakeupModel joins into a PNG path.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DEffect.PDDMCMakeupEffect;

public class Resources {
    public String path;
    public String name;
}
