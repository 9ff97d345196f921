/*
 * Hands out one DefaultComponentPatcher per component id. Every patcher shares a single patch
 * directory under the VITA storage files directory, which is resolved once when the class loads.
 * Each patcher is created on first request and cached in a concurrent map for later calls.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentPatchManager {
    private static final String TAG = "Vita.ComponentPatchManager";
    private static final String PATCH_DIR_NAME = "patch";
    private static final File PATCH_DIR = new File(StorageUtils.getFilesDir(PddActivityThread.getApplication(), StorageType.VITA), PATCH_DIR_NAME);

    private final Map<String, DefaultComponentPatcher> componentPatches = new ConcurrentHashMap<>();

    public ComponentPatchManager() {
        // Creates the patch directory only when it is missing; the mkdirs result is only logged,
        // and construction goes on even if it fails.
        if (!SafeCollections.exists(PATCH_DIR)) {
            Logger2.info(TAG, "make patch dir result: %b", PATCH_DIR.mkdirs());
        }
    }

    public DefaultComponentPatcher getComponentPatch(String compId) {
        // Fast path without locking, used when a patcher is already cached for this id.
        DefaultComponentPatcher patcher = SafeCollections.get(componentPatches, compId);
        if (patcher != null) {
            return patcher;
        }

        // Locks on the interned id, so callers with equal id strings share one monitor. Re-reading
        // the map inside the lock means two racing first calls still create only one patcher.
        synchronized (compId.intern()) {
            patcher = SafeCollections.get(componentPatches, compId);

            if (patcher == null) {
                patcher = new DefaultComponentPatcher(compId, PATCH_DIR);
                SafeCollections.put(componentPatches, compId, patcher);
            }

            return patcher;
        }
    }
}
