/*
 * Three wrapper modes, each carrying a fixed int code of 0, 1 or 2 in value.
 */
package com.valdanor.almighty.service.ai.config;

/**
 * Aimy包装类模式
 */
public enum AiMode {
    /**
     * 流畅模式
     */
    FLUENCY(0),
    /**
     * 性能模式
     */
    PERFORMANCE(1),
    /**
     * 实时模式
     */
    REALTIME(2);

    public final int value;

    AiMode(int value) {
        this.value = value;
    }
}
