package com.melvetor.android.common.interfaces;

/**
 * 请求的打标工厂
 *
 */
public interface TagFactory {
    /**
     * 获得tag
     *
     * @return tag对象
     */
    public Object requestTag();
}
