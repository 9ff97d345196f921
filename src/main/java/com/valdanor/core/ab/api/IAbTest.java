package com.valdanor.core.ab.api;

/**
 * The A/B API as providers declare it; same contract as AbTestApi.
 */
public interface IAbTest extends AbTestApi {
}
