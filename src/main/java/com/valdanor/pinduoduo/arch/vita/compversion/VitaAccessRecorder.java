/*
 * Sends component-access batches and component-change results to registered UpdateListener
 * instances, and exposes read queries over the access table of the database provider. If
 * AbTestUtils reports the access recorder as enabled at construction, an internal listener is
 * registered that writes each accessed batch to the access DAO on an IO thread. The listener list
 * is guarded by the instance monitor. Each notification copies the list under the lock and calls
 * the listeners outside it, so a listener that adds or removes listeners during a callback does
 * not change the current round.
 */
package com.valdanor.pinduoduo.arch.vita.compversion;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.component.ComponentKey;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.listener.UpdateListener;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VitaAccessRecorder {
    private static final String logTag = "Vita.VitaAccessRecorder";
    private final VitaDatabaseProvider database;
    /**
     * Guarded by this. The notify methods only iterate a copy taken inside a synchronized block.
     */
    private final List<UpdateListener> accessListeners = new ArrayList<>();

    public VitaAccessRecorder(VitaDatabaseProvider database) {
        this.database = database;
        // The switch is read once, here. Changing it later neither adds nor removes the updater.
        if (AbTestUtils.isAccessRecorderEnabled()) {
            addListener(new AccessUpdater());
        }
    }

    public synchronized void addListener(UpdateListener listener) {
        accessListeners.add(listener);
    }

    public synchronized void removeListener(UpdateListener listener) {
        accessListeners.remove(listener);
    }

    public List<VitaAccessInfo> getAll() {
        return database.safelyAccessDao().loadAll();
    }

    public List<VitaAccessInfo> getByCompId(String compId) {
        return database.safelyAccessDao().getByCompId(compId);
    }

    public VitaAccessInfo getByCompIdVersion(String compId, String compVersion) {
        return database.safelyAccessDao().getByCompIdVersion(compId, compVersion);
    }

    /**
     * A null or empty list notifies no one. Otherwise every listener registered when the copy is
     * taken receives the same list object, in registration order.
     */
    public void notifyCompAccessed(List<ComponentKey> compIdVerList) {
        if (EmptyCheck.isEmpty(compIdVerList)) {
            return;
        }

        List<UpdateListener> listenersCopy;
        synchronized (this) {
            listenersCopy = new ArrayList<>(accessListeners);
        }
        Iterator<UpdateListener> iterator = SafeCollections.iterator(listenersCopy);
        while (iterator.hasNext()) {
            UpdateListener listener = iterator.next();
            listener.onUpdateBatch(compIdVerList);
        }
    }

    /**
     * An empty id returns early. The id, restart flag and error code go unchanged to each listener
     * in the copied list.
     */
    public void notifyCompChanged(String compId, boolean requireRestart, int errorCode) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }

        List<UpdateListener> listenersCopy;
        synchronized (this) {
            listenersCopy = new ArrayList<>(accessListeners);
        }
        Iterator<UpdateListener> iterator = SafeCollections.iterator(listenersCopy);
        while (iterator.hasNext()) {
            UpdateListener listener = iterator.next();
            listener.onUpdateResult(compId, requireRestart, errorCode);
        }
    }

    private class AccessUpdater implements UpdateListener {
        @Override
        public void onUpdateBatch(final List<ComponentKey> compIdVerList) {
            // The write runs asynchronously, so notifyCompAccessed returns before the DAO is
            // updated. Wrapping the batch in an ArraySet collapses keys that are equal before
            // updateAll runs.
            ThreadPool.getInstance().ioTask(
                    ThreadBiz.BS,
                    "VitaAccessUpdater#onCompAccess",
                    () -> {
                        Logger.info(logTag, "compIdVerList size: %s", SafeCollections.size(compIdVerList));
                        database.safelyAccessDao().updateAll(new ArraySet<>(compIdVerList));
                    });
        }

        /**
         * Change results are ignored. This listener only reacts to access batches.
         */
        @Override
        public void onUpdateResult(String compId, boolean requireRestart, int error) {
        }
    }
}
