/*
 * Reads one A/B flag on first use and caches it for the instance's lifetime. Later calls return
 * the cached value without touching the A/B manager. The first getFlag takes a lock and reads the
 * flag through getBoolean or isFlowControl, depending on useNewAbApi. It then registers an empty
 * change listener for the key and marks the instance initialized.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.os.SystemClock;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ABChangeListener;
import com.valdanor.core.ab.api.ExpListener;
import com.valdanor.core.log.Logger2;

public class LazyAbFlag {

    private final String tag = "LazyAbHelper";

    /**
     * 双重检查锁定
     */
    private final Object lock = new Object();

    private final String key;

    private final boolean defaultValue;

    /**
     * Starts as defaultValue and is written once, under the lock, on the first getFlag.
     */
    private volatile boolean value;

    private volatile boolean initialized = false;

    /**
     * true: 通过 getBoolean 读取并注册 ExpListener；false: 通过 isFlowControl 读取
     */
    private final boolean useNewAbApi;


    public LazyAbFlag(String key, boolean defaultValue, boolean useNewAbApi) {
        this.key = key;
        this.defaultValue = defaultValue;
        // value holds the default until the first getFlag replaces it with the A/B result.
        this.value = defaultValue;
        this.useNewAbApi = useNewAbApi;
    }

    public final boolean getFlag() {
        long start = SystemClock.elapsedRealtime();
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    if (useNewAbApi) {
                        value = AbTestManager.getBoolean(key, defaultValue);
                        // Both listener bodies are empty, so changes after the first read never
                        // reach the cached value.
                        AbTestManager.registerExpListener(key, false, new ExpListener() {
                            @Override
                            public void onChange(String abFlag, String  valueMap) {
                            }
                        });
                    } else {
                        value = AbTestManager.getAbTest().isFlowControl(key, defaultValue);
                        AbTestManager.getAbTest().staticRegisterABChangeListener(key, false, new ABChangeListener() {

                            @Override
                            public void onABChanged(String ab, String value) {
                                // do nothing
                            }
                        });
                    }
                    // initialized is written after value. Because both are volatile, any thread
                    // that sees initialized as true also sees the value read from the A/B manager.
                    initialized = true;
                }
            }
        }

        long diff = SystemClock.elapsedRealtime() - start;
        // The elapsed time includes any wait on the lock, so a thread blocked behind the first
        // reader can also log. Calls taking under 5 ms are silent.
        if (diff >= 5) {
            Logger2.error(tag, "get key:" + key + "   cost:" + diff);
        }
        return value;
    }

}
