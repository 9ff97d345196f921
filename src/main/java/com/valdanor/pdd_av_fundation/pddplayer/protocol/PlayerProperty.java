/*
 * Pairs a property id with either a Long or a Float value. The constructor used decides which
 * getter returns non-null; the other getter returns null.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

/**
 * 播放器属性项
 */
public class PlayerProperty {
    /**
     * 属性起始位置
     */
    public static final int MARK_START = 12145;

    private Long longVal;
    private Float floatVal;
    /**
     * 属性类型
     */
    private int property;

    public PlayerProperty(int prop, Long value) {
        this.property = prop;
        this.longVal = value;
    }

    public PlayerProperty(int prop, Float value) {
        this.property = prop;
        this.floatVal = value;
    }

    public int getProperty() {
        return property;
    }

    public Long getLongVal() {
        return longVal;
    }

    public Float getFloatVal() {
        return floatVal;
    }
}
