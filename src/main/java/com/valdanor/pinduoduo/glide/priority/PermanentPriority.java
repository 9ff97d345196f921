package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.a_2;
import com.bumptech.glide.load.engine.diskcache.g;

public class PermanentPriority extends a_2 {
    /**
     * A single shared instance. The private constructor fixes its category to g.PERMANENT.
     */
    private static final PermanentPriority instance = new PermanentPriority();

    public static PermanentPriority getInstance() {
        return instance;
    }

    private PermanentPriority() {
        super(g.PERMANENT);
    }

}
