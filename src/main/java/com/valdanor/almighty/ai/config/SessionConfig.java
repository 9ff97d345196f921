/*
 * Holds the settings for one model session: a model id, an experiment string, an integer model
 * version and a list of output names. All four are set once in the constructor and are exposed
 * only through getters.
 */
package com.valdanor.almighty.ai.config;

import java.util.List;

public class SessionConfig {
    private String modelId;
    private String subComponentExperiment;
    private int modelVersion;
    private List<String> outputNames;

    public SessionConfig(String modelId, String subComponentExperiment, int modelVersion, List<String> outputNames) {
        this.modelId = modelId;
        this.subComponentExperiment = subComponentExperiment;
        this.modelVersion = modelVersion;
        this.outputNames = outputNames;
    }

    public String getModelId() {
        return modelId;
    }

    public String getSubComponentExperiment() {
        return subComponentExperiment;
    }

    public int getModelVersion() {
        return modelVersion;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this config.
     */
    public List<String> getOutputNames() {
        return outputNames;
    }
}
