package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.a_2;
import com.bumptech.glide.load.engine.diskcache.g;

/**
 * 默认
 */
public class DefaultPriority extends a_2 {

    /**
     * A single shared instance. The private constructor fixes its category to g.DEFAULT.
     */
    private static final DefaultPriority instance = new DefaultPriority();

    public static DefaultPriority getInstance() {
        return instance;
    }

    private DefaultPriority() {
        super(g.DEFAULT);
    }
}
