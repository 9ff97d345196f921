package com.valdanor.effect.aipin_wrapper.core;

import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONObject;

import com.valdanor.almighty.inference.ModelInference;

/**
 * 算法引擎 接口
 */
public interface IEngineAiJni extends ModelInference {
    /**
     * Shared log tag. Implementers that declare their own TAG, as FaceEngineJni does, hide this
     * one.
     */
    String TAG = "Effect.IEffectEngineJni";

    /**
     * 加载模型到引擎中
     *
     * @param config json配置
     * @return 引擎初始化结果码
     */
    int init(JSONObject config);

    /**
     * 检测对应引擎模型推理
     *
     * @param args 输入arg
     * @return 输出arg
     */
    ByteBuffer[] detect(Map<String, ByteBuffer> args);

    /**
     * 关闭对应引擎模型
     *
     * @return 关闭成功或失败
     */
    boolean close();
}
