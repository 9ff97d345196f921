/*
 * Holds one model layer's input or output settings as mutable fields with getters and setters:
 * name, shape, element type code, converters, data type, means and scales. getTypeByteLength maps
 * the type code from AiDataType to a per-element byte size. toString prints every field with array
 * contents expanded.
 */
package com.valdanor.almighty.service.ai.config;

import java.util.Arrays;

/**
 * Aimy图层输入/输出配置
 */
public class AiLayerConfig {
    /**
     * 图层名
     */
    protected String layer;
    /**
     * 图层shape
     */
    protected int[] shape;
    /**
     * 数据格式类型，具体见：{@link AiDataType}。
     */
    protected int type;
    /**
     * 数据格式转换配置
     */
    protected AiConverterConfig[] converter;
    /**
     * 图层数据类型
     */
    protected int dataType;
    /**
     * 图层输入均值
     */
    protected float[] means;
    /**
     * 图层输入缩放
     */
    protected float[] scales;

    /**
     * A null name comes back as an empty string, so callers can use it without a null check; the
     * other getters return the stored references, arrays included, as they are.
     */
    public String getLayer() {
        return layer == null ? "" : layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public AiConverterConfig[] getConverter() {
        return converter;
    }

    public void setConverter(AiConverterConfig[] converter) {
        this.converter = converter;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int[] getShape() {
        return shape;
    }

    public void setShape(int[] shape) {
        this.shape = shape;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public float[] getMeans() {
        return means;
    }

    public void setMeans(float[] means) {
        this.means = means;
    }

    public float[] getScales() {
        return scales;
    }

    public void setScales(float[] scales) {
        this.scales = scales;
    }

    /**
     * 获取当前输入/输出字节长度
     *
     * @return 字节长度
     */
    public int getTypeByteLength() {
        // Only the type field is read here, not dataType. As an example, a FLOAT32 layer of shape
        // 1x3x224x224 has 150528 elements, which at 4 bytes each come to 602112 bytes.
        switch (type) {
            case AiDataType.TYPE_FLOAT32:
            case AiDataType.TYPE_INT32:
                return 4;

            case AiDataType.TYPE_FLOAT16:
            case AiDataType.TYPE_INT16:
                return 2;

            case AiDataType.TYPE_UINT8:
            case AiDataType.TYPE_BOOL:
            case AiDataType.TYPE_INT8:
                return 1;

            case AiDataType.TYPE_INT64:
                return 8;

            // Any code outside 1 to 8 yields 0, so a caller that multiplies by this size gets 0
            // bytes rather than an error.
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return "AiLayerConfig{" +
                "layer='" + layer + '\'' +
                ", shape=" + Arrays.toString(shape) +
                ", type=" + type +
                ", converter=" + Arrays.toString(converter) +
                ", dataType=" + dataType +
                ", means=" + Arrays.toString(means) +
                ", scales=" + Arrays.toString(scales) +
                '}';
    }
}
