/*
 * Patch registry that keeps nothing: registerPatch discards its argument, so getPatch always
 * returns null and hasPatch false, and callers must handle the null.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import com.valdanor.pinduoduo.arch.vita.FilePatchStore;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;

/**
 * 补丁管理的空实现
 */
public class StubPatchManager implements FilePatchStore {

    @Override
    public IFileSeparatePatch getPatch(String compId) {
        return null;
    }

    @Override
    public void registerPatch(IFileSeparatePatch patchStore) {
    }

    @Override
    public boolean hasPatch(String componentName) {
        return false;
    }
}
