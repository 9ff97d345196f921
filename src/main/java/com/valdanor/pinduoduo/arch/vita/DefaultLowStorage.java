/*
 * Storage hook with no cleanup: storage always counts as enough, and clean requests do nothing.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.module.LowStorage;

/**
 * vita 垃圾清理依赖对象，实现 vita 接入不依赖底层垃圾清理组件
 */
public class DefaultLowStorage implements LowStorage {
    @Override
    public boolean checkStorageEnough() {
        return true;
    }

    @Override
    public void invokeLowStorageClean() {

    }
}
