package com.valdanor.pinduoduo.mmkv;

public interface MmkvLibLoader {
    /**
     * 是否允许init mmkv so库
     * @return
     */
    boolean isInitAllowed();

    /**
     * MmkvFactory passes "mmkv" here whatever name MMKV asks for.
     */
    void loadLibrary(String libName);
}
