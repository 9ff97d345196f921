package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.a_2;
import com.bumptech.glide.load.engine.diskcache.g;

/**
 * 相册专题
 */
public class AlbumPriority extends a_2 {

    private static final AlbumPriority instance = new AlbumPriority();

    /**
     * Returns the singleton typed as a_2. Its category is fixed to g.ALBUM.
     */
    public static a_2 getInstance() {
        return instance;
    }

     private AlbumPriority() {
        super(g.ALBUM);
    }
}
