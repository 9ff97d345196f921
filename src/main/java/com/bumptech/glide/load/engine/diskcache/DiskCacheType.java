package com.bumptech.glide.load.engine.diskcache;

/**
 * Which disk cache an image goes to; each type keeps its own directory (see CommonDiskCacheFactory).
 */
public enum DiskCacheType {
    DEFAULT,
    PERMANENT,
    CHAT,
    SOCIAL,
    ACTIVITY,
    ALBUM
}
