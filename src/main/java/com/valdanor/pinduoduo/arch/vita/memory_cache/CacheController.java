package com.valdanor.pinduoduo.arch.vita.memory_cache;

import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;

/**
 * Keeps component file contents in memory. A file is identified by component, component version
 * and relative path.
 */
public interface CacheController {
    /**
     * 预加载某一个组件到缓存中
     *
     * @param vitaComp 目标组件
     */
    void preload(VitaComp vitaComp);


    /**
     * 在组件中取某个文件的内容
     *
     * @param vitaComp     组件
     * @param relativePath 文件相对路径
     * @return byte 数组
     */
    byte[] getBytes(VitaComp vitaComp, String relativePath);


    /**
     * 在组件中根据 Uri 取某个文件的内容
     * @param compId 组件 Id
     * @param relativePath 文件相对路径
     * @param uri 文件所在路径
     * @param compVersion 组件版本号
     * @return 文件内容
     */
    byte[] getBytesByUri(String compId, String relativePath, String uri, String compVersion);

}
