/*
 * Contract for registering file patches and for looking them up or checking them by patch id.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface FilePatchStore {
    IFileSeparatePatch getPatch(String patchId);

    void registerPatch(IFileSeparatePatch patch);

    boolean hasPatch(String patchId);
}
