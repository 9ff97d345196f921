/*
 * Holds a snapshot of an AI session, namely its model id, mode, integer scene and the action that
 * produced it, with no setters once constructed.
 */
package com.valdanor.almighty.service.ai.config;

/**
 * AI 会话的状态信息
 */
public class AiSessionState {

    /**
     * Each state carries one of these tags to say which session change it reports.
     */
    public enum Action {
        CREATE,
        DESTROY,
        SET_MODE,
        SET_SCENE,
    }

    private String modelId;

    private AiMode mode;

    private int scene;

    private Action action;

    /**
     * A state built without an action counts as session creation.
     */
    public AiSessionState(String modelId, AiMode mode, int scene) {
        this(modelId, mode, scene, Action.CREATE);
    }

    public AiSessionState(String modelId, AiMode mode, int scene, Action action) {
        this.modelId = modelId;
        this.mode = mode;
        this.scene = scene;
        this.action = action;
    }

    public String getModelId() {
        return modelId;
    }

    public AiMode getMode() {
        return mode;
    }

    public int getScene() {
        return scene;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; only modelId is quoted.
        return "AiSessionState{" +
                "modelId='" + modelId + '\'' +
                ", mode=" + mode +
                ", scene=" + scene +
                ", action=" + action +
                '}';
    }
}
