package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

/**
 * 会话专题
 */
public class ChatPriority extends DiskCacheConfig {

    /**
     * The shared instance uses the session id "empty". Other sessions construct their own.
     */
    private static final ChatPriority instance = new ChatPriority("empty");

    public static ChatPriority getInstance() {
        return instance;
    }

    /**
     * Public so each session id gets its own DiskCacheType.CHAT priority, with the id stored in sessionId.
     */
    public ChatPriority(String sessionId) {
        super(DiskCacheType.CHAT);
        this.sessionId = sessionId;
    }
}
