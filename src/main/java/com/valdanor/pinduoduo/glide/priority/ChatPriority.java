package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.a_2;
import com.bumptech.glide.load.engine.diskcache.g;

/**
 * 会话专题
 */
public class ChatPriority extends a_2 {

    /**
     * The shared instance uses the session id "empty". Other sessions construct their own.
     */
    private static final ChatPriority instance = new ChatPriority("empty");

    public static ChatPriority getInstance() {
        return instance;
    }

    /**
     * Public so each session id gets its own g.CHAT priority, with the id stored in b.
     */
    public ChatPriority(String sessionId) {
        super(g.CHAT);
        this.b = sessionId;
    }
}
