/*
 * Pluggable hook that loads one named native library for TronApi.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

public interface NativeLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
