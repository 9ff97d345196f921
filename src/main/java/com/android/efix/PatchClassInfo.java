package com.android.efix;

/**
 * patchClassName is the instrumented source class (its static PatchInvoker field receives the
 * dispatcher); dispatchClassName is the PatchInvoker class in the patch jar.
 */
public class PatchClassInfo {
    public final String patchClassName;
    public final String dispatchClassName;

    public PatchClassInfo(String patchClassName, String dispatchClassName) {
        this.patchClassName = patchClassName;
        this.dispatchClassName = dispatchClassName;
    }
}
