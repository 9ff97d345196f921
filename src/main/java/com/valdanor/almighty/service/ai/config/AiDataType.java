package com.valdanor.almighty.service.ai.config;

/**
 * Aimy模型输入/输出数据类型
 */
public interface AiDataType {
    /**
     * float32
     */
    int TYPE_FLOAT32 = 1;
    /**
     * float16/half
     */
    int TYPE_FLOAT16 = 2;
    /**
     * int32
     */
    int TYPE_INT32 = 3;
    /**
     * uint8
     */
    int TYPE_UINT8 = 4;
    /**
     * int64
     */
    int TYPE_INT64 = 5;
    /**
     * bool
     */
    int TYPE_BOOL = 6;
    /**
     * int16
     */
    int TYPE_INT16 = 7;
    /**
     * int8
     */
    int TYPE_INT8 = 8;
}
