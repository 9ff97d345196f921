/*
 * Singleton that turns config-layer callbacks into events on the shared EventDispatcher taken from
 * Initializer. Key changes become a MangoConfigConsumer, version changes a VerConsumer, cvv
 * changes a ConfigCvvConsumer and update statistics a ConfigStatConsumer. Only the cvv path keeps
 * state, the last dispatched parser, so repeated reports of an unchanged cvv are filtered out.
 */
package com.valdanor.pinduoduo.arch.config.mango.dispatch;

import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigCvvConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigStatConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.MangoConfigConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VerConsumer;
import com.valdanor.pinduoduo.arch.config.mango.IMangoMmkv;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dispatcher implements IDispatcher {
    private static volatile Dispatcher INSTANCE;
    private final EventDispatcher eventDispatcher;
    private final IMangoMmkv kv;
    private final Object cvvChangeLock = new Object();
    private volatile CvParser lastCvParser = null;

    /**
     * Double-checked locking on a volatile field, so at most one instance is built even when
     * several threads call this at the same time.
     */
    public static Dispatcher get() {
        if (INSTANCE == null) {
            synchronized (Dispatcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Dispatcher();
                }
            }
        }
        return INSTANCE;
    }

    private Dispatcher() {
        eventDispatcher = Initializer.getDispatcher();
        kv = Initializer.getMangoKv();
    }

    @Override
    public void onConfigChange(Set<String> keys) {
        MLog.i("dispatch MangoConfig Change event");
        eventDispatcher.dispatchEvents(new MangoConfigConsumer(keys));
    }

    @Override
    public void onConfigVerChange(String newCv) {
        eventDispatcher.dispatchEvents(new VerConsumer(newCv, 2));
    }

    @Override
    public void onCvvChangeEvent(CvParser newCvParser, CvParser localCvParser) {
        // The lock makes the compare-and-remember step atomic, so two concurrent reports cannot
        // both read the same lastCvParser and both dispatch.
        synchronized (cvvChangeLock) {
            // 相邻两次的cvv相同，认为没变化
            boolean changed = lastCvParser == null || !lastCvParser.isValid() || newCvParser.compare(lastCvParser);
            // Dispatches when nothing was dispatched before, when the last parser is invalid, or
            // when compare against it returns true. newCvParser must not be null, since it is
            // dereferenced unconditionally.
            if (changed) {
                MLog.i("dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s",
                        newCvParser.rawCv(),
                        localCvParser == null ? "0" : localCvParser.rawCv(),
                        lastCvParser == null ? "0" : lastCvParser.rawCv()
                );
                // A null local parser is reported as "0".
                eventDispatcher.dispatchEvents(new ConfigCvvConsumer(localCvParser != null ? localCvParser.rawCv() : "0", newCvParser.rawCv()));

                lastCvParser = newCvParser;
            }
        }
    }

    @Override
    public void onConfigUpdateStatEvent(String checkUpdateResp, String updateResult) {
        //统计结果
        Map<String, String> statEventParams = new HashMap<>();
        // Null inputs become empty strings, so both keys are always present; for example,
        // ("check_failure", null) sends key_update_result as "".
        if (checkUpdateResp != null) {
            statEventParams.put("key_check_update", checkUpdateResp);
        } else {
            statEventParams.put("key_check_update", "");
        }
        if (updateResult != null) {
            statEventParams.put("key_update_result", updateResult);
        } else {
            statEventParams.put("key_update_result", "");
        }
        eventDispatcher.dispatchEvents(new ConfigStatConsumer(statEventParams));
    }
}
