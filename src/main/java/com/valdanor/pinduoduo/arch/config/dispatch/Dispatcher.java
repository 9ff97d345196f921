/*
 * Process-wide singleton that turns config events into consumers for the EventDispatcher obtained
 * from Initializer. Content changes are split into size-limited batches by LimitSizeConsumer. Cvv
 * changes are filtered so only a newer cv than the last dispatched one is forwarded. Stat events
 * are packed into a string map.
 */
package com.valdanor.pinduoduo.arch.config.dispatch;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigContentConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigStatConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.CvvChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VersionChangeConsumer;
import com.valdanor.pinduoduo.arch.config.util.CvParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dispatcher implements ConfigEventListener {
    private static final String LOG_TAG = "PinRC.Dispatcher";

    /**
     * Volatile so the double-checked locking in get() publishes a fully constructed instance.
     */
    private static volatile Dispatcher instance;

    private final Object lock = new Object();

    private final EventDispatcher eventDispatcher;

    private volatile CvParser cvv = null;

    public static Dispatcher get() {
        if (instance == null) {
            synchronized (Dispatcher.class) {
                if (instance == null) {
                    instance = new Dispatcher();
                }
            }
        }

        return instance;
    }

    private Dispatcher() {
        eventDispatcher = Initializer.getDispatcher();
    }

    @Override
    public void onConfigChange(Set<String> changeSet) {
        Logger2.info("PinRC.Dispatcher", "dispatch config Change event, size is %s", changeSet.size());
        // Each batch becomes its own ConfigContentConsumer, so one large change set produces
        // several dispatches.
        LimitSizeConsumer.dispatchInBatches(changeSet,
                partChangeSet -> eventDispatcher.dispatchEvents(new ConfigContentConsumer(partChangeSet)));
    }

    @Override
    public void onConfigVerChange(String newVer) {
        eventDispatcher.dispatchEvents(new VersionChangeConsumer(newVer,2));
    }

    @Override
    public void onCvvChangeEvent(CvParser cvv, CvParser localCvv) {
        // The lock makes the compare, dispatch and store one step, so two concurrent events cannot
        // both pass the check against the same old cv.
        synchronized (lock) {
            // Dispatches when nothing was stored yet, when the stored cv is invalid, or when the
            // incoming cv is newer. An equal or older cv is dropped silently.
            if (this.cvv == null || !this.cvv.isValid()
                    || cvv.isNewerThan(this.cvv)) {
                Logger2.info("PinRC.Dispatcher", "dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s", cvv.getCv(), localCvv != null ? localCvv.getCv() : "0", this.cvv != null ? this.cvv.getCv() : "0");
                // A missing local cv is reported as "0".
                eventDispatcher.dispatchEvents(new CvvChangeConsumer(localCvv != null ? localCvv.getCv() : "0",cvv.getCv()));
                this.cvv = cvv;
            }
        }
    }

    @Override
    public void onConfigUpdateStatEvent(String checkResult, String message) {
        Map<String, String> map = new HashMap<>();
        // Null inputs become empty strings, so consumers always see both keys.
        SafeCollections.put(map, "key_check_update", checkResult == null ? "" : checkResult);
        SafeCollections.put(map, "key_update_result", message == null ? "" : message);
        eventDispatcher.dispatchEvents(new ConfigStatConsumer(map));
    }
}
