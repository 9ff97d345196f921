/*
 * Holds the one EfixAdapter for the whole process. setAdapter must run before getAdapter or
 * getPatchInfo, which throw IllegalStateException until then; isAvailable checks without throwing.
 */
package com.android.efix;

/**
 * 持有 Efix 外部适配器
 */
public class AdapterHolder {
    private static EfixAdapter adapter;

    public static boolean isAvailable() {
        return adapter != null;
    }

    public static void setAdapter(EfixAdapter efixAdapter) {
        // A null adapter is rejected, so once set, the adapter can be replaced but never cleared.
        if (efixAdapter == null) {
            throw new IllegalStateException("Efix adapter is null");
        }
        adapter = efixAdapter;
    }

    public static EfixAdapter getAdapter() {
        if (adapter == null) {
            throw new IllegalStateException("Efix adapter was not initialized");
        }
        return adapter;
    }

    public static PatchInfo getPatchInfo() {
        return getAdapter().getPatchInfo();
    }
}
