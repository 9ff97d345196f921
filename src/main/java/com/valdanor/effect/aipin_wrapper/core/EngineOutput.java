package com.valdanor.effect.aipin_wrapper.core;

/**
 * 每一路算法引擎返回的Raw Data数据
 */
public class EngineOutput {
    /**
     * engine单次检测耗时
     */
    public long detectCost = 0L;
    /**
     * 输出raw数据base的宽
     */
    public int width = 0;
    /**
     * 输出raw数据base的高
     */
    public int height = 0;
    /**
     * engine输出场景ID
     */
    public int scene = 0;

    /**
     * 解析引擎输出的原始数据
     *
     * @param data 原始数据
     */
    public void parseFromByteBuffer(byte[] data) {

    }
}
