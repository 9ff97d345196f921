/*
 * Adds a scenario id, defaulting to 1001, to the shared frame settings.
 */
package com.valdanor.algorithm.detect_param;

public class ImageDetectParam extends DetectParam {
    public int mScenarioID = 1001;
}
