/*
 * Empty base type that FilterEffect extends; it holds no state.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.base;

public class EffectBase {
}
