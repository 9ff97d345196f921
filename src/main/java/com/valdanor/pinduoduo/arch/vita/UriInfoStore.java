package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;

/**
 * Looks up the physical file info of a resource URI.
 */
public interface UriInfoStore {

    /**
     * @param resUri 资源
     * @return UriInfo 物理信息全集
     */
    UriInfo getUriInfo(String resUri);

    /**
     * 清理信息存储
     */
    void clear();

    /**
     * 是否有资源
     */
    boolean isEnabled();
}
