package com.android.efix;

/**
 * Efix适配器接口
 */
public interface EfixAdapter {
    /**
     * Supplied once through AdapterHolder.setAdapter. Its PatchInfo backs
     * AdapterHolder.getPatchInfo().
     */
    PatchInfo getPatchInfo();

    void report(String key, long value, String subKey);

    boolean isDebug();

    String getPatchDir();

    String getAppVersion();
}
