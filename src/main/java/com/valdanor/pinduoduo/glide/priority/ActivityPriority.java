package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.a_2;
import com.bumptech.glide.load.engine.diskcache.g;

/**
 * Activity专题
 */
public class ActivityPriority extends a_2 {

    /**
     * A single shared instance. The private constructor fixes its category to g.ACTIVITY.
     */
    private static final ActivityPriority instance = new ActivityPriority();

    public static ActivityPriority getInstance() {
        return instance;
    }
    private ActivityPriority() {
        super(g.ACTIVITY);
    }
}
