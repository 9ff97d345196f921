package com.valdanor.core.ab.api;

/**
 * The optional-experiment API as providers declare it; same contract as OptionalAbTestApi.
 */
public interface AbOptional extends OptionalAbTestApi {
}
