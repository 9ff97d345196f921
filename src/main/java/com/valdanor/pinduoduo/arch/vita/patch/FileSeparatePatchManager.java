/*
 * Holds registered IFileSeparatePatch objects and, for a component id, finds the first one in
 * registration order whose isFileSeparatePatch returns true. getPatch returns that patch and
 * hasPatch reports whether one exists.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.FilePatchStore;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileSeparatePatchManager implements FilePatchStore {
    /**
     * CopyOnWriteArrayList lets registerPatch run while lookups iterate, each iteration seeing a
     * snapshot.
     */
    private final List<IFileSeparatePatch> patches = new CopyOnWriteArrayList<>();

    @Override
    public void registerPatch(IFileSeparatePatch patch) {
        if (patch != null) {
            // Null patches are dropped, and the same patch may be added more than once.
            patches.add(patch);
        }
    }

    @Override
    public IFileSeparatePatch getPatch(String componentId) {
        // A null or empty id returns null without consulting any patch.
        if (TextUtils.isEmpty(componentId)) {
            return null;
        }
        Iterator iterator = SafeCollections.iterator(patches);
        while (iterator.hasNext()) {
            IFileSeparatePatch patch = (IFileSeparatePatch) iterator.next();
            if (patch.isFileSeparatePatch(componentId)) {
                return patch;
            }
        }
        return null;
    }

    @Override
    public boolean hasPatch(String componentId) {
        if (TextUtils.isEmpty(componentId)) {
            return false;
        }
        Iterator iterator = SafeCollections.iterator(patches);
        while (iterator.hasNext()) {
            IFileSeparatePatch patch = (IFileSeparatePatch) iterator.next();
            if (patch.isFileSeparatePatch(componentId)) {
                return true;
            }
        }
        return false;
    }
}
