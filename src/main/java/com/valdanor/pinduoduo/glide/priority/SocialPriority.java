package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.a_2;
import com.bumptech.glide.load.engine.diskcache.g;

public class SocialPriority extends a_2 {

    /**
     * A single shared instance, with its category fixed to g.SOCIAL.
     */
    private static final SocialPriority instance = new SocialPriority();

    public static SocialPriority getInstance() {
        return instance;
    }

    private SocialPriority() {
        super(g.SOCIAL);
    }
}
