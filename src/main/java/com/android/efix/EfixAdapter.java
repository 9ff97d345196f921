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

    /**
     * True while a Kenit patch is running; efix then loads nothing.
     */
    boolean isDebug();

    String getPatchDir();

    String getAppVersion();

    /**
     * Told when a patch of the given type ("efix") and version is active in this process.
     */
    void onPatchLoaded(String patchType, long patchVersion, String grayVersionCode);

    String getPageName();

    String getPid();
}
