package com.melvetor.android.common.interfaces;

/**
 * Implementers only need to supply a name through getName2.
 */
public interface NameHolder {
    /**
     * 获得名字
     *
     * @return 名字
     */
    public String getName2();
}
