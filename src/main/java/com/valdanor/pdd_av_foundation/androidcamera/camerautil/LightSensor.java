/*
 * Tracks ambient light from the device's default light sensor, keeping all its state in static
 * fields shared by the whole process. start resets the statistics and registers a listener, and
 * stop unregisters it and clears the callback. Between them, each event updates the latest,
 * minimum and maximum lux. When a reading moves 15 lux or more, it also updates the current value
 * and the running sum behind getAverageLux. A fair ReentrantLock guards the statistics, and -1
 * marks a value not yet seen.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camerautil;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.androidcamera.callback.LuxCallback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LightSensor {
    private static SensorManager sensorManager;
    private static LightSensorListener sensorListener;
    /**
     * Makes a second start before stop return early instead of registering another listener.
     */
    private static AtomicBoolean started = new AtomicBoolean(false);
    private final static ReentrantLock lock = new ReentrantLock(true);

    public static LuxCallback callback;
    /**
     * -1 means no reading since the last start; these public fields are written under the lock,
     * but the lock is only held when they are read through the getters.
     */
    public static float currentLux = -1;
    public static float minLux = -1;
    public static float maxLux = -1;

    private static float latestLux = -1;
    /**
     * Sum and count cover only readings that changed currentLux, not every sensor event.
     */
    private static float luxSum = 0;
    private static long luxCount = 0;

    public static void start(Context context) {

        if (started.get()) {
            return;
        }
        Logger2.info("LightUtils", "start");
        started.set(true);
        try {
            lock.lock();

            minLux = -1;
            maxLux = -1;
            currentLux = -1;
            latestLux = -1;
            luxSum = 0;
            luxCount = 0;
        } finally {
            lock.unlock();
        }
        // With no light sensor, started stays true but no listener is registered, so every value
        // stays at -1.
        sensorManager = (SensorManager) SensitiveApiGuard.getSystemService(context.getApplicationContext(), Context.SENSOR_SERVICE);
        Sensor lightSensor = SensitiveApiGuard.getDefaultSensor(sensorManager, Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            // 有光传感器
            Logger2.info("LightUtils", "has sensor");
            sensorListener = new LightSensorListener();
            // SENSOR_DELAY_GAME requests a fast event rate, which is why small changes are
            // filtered below.
            SensitiveApiGuard.registerSensorListener(sensorManager, sensorListener, lightSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            // 没有光传感器
            Logger2.error("LightUtils", "has no sensor");
        }

    }

    public static void stop() {

        Logger2.info("LightUtils", "stop");
        Logger2.info("LightUtils", "current  min lux:" + minLux + " max lux:" + maxLux);


        // Clearing started first makes any event still delivered fail the check in
        // onSensorChanged; the statistics are not reset, so the getters keep the last session's
        // values until the next start.
        started.set(false);
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
        }
        sensorListener = null;
        callback = null;


    }

    private static class LightSensorListener implements SensorEventListener {

        private float lux;

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Events arriving after stop are dropped here because started is false.
            if (event.sensor.getType() == Sensor.TYPE_LIGHT && started.get()) {

                lux = event.values[0];
                try {
                    lock.lock();

                    latestLux = lux;
                    // Compares truncated ints, so a reading of 10.2 after a minimum of 10.8 does
                    // not replace it; a negative minimum means none has been recorded yet.
                    if (((int) lux < (int) minLux) || minLux < 0) {
                        minLux = lux;

                        Logger2.debug("LightUtils", "min lux value:" + minLux);
                    }
                    if (((int) lux > (int) maxLux) || maxLux < 0) {
                        maxLux = lux;

                        Logger2.debug("LightUtils", "max lux value:" + maxLux);
                    }

                    // Hysteresis of 15 lux: with currentLux 100, a reading of 110 is ignored,
                    // while 115 is accepted and added to the average.
                    if (Math.abs(lux - currentLux) >= 15 || currentLux < 0) {
                        currentLux = lux;
                        luxSum += lux;
                        luxCount++;
                        Logger2.info("LightUtils", "current lux:" + currentLux + " min lux:" + minLux + " max lux:" + maxLux + " luxCount:" + luxCount);
                    }
                } finally {
                    lock.unlock();
                }
                // The callback runs outside the lock and gets every raw reading, including
                // readings that did not change currentLux.
                if (callback != null) {
                    callback.onLuxChanged(lux);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    public static float getMaxLux() {
        try {
            lock.lock();
            return maxLux;
        } finally {
            lock.unlock();
        }
    }

    public static float getMinLux() {
        try {
            lock.lock();
            return minLux;
        } finally {
            lock.unlock();
        }
    }

    public static float getLatestLux() {
        try {
            lock.lock();
            return latestLux;
        } finally {
            lock.unlock();
        }
    }

    public static float getAverageLux() {
        float res = -1;
        try {
            lock.lock();
            // Returns -1 until a reading has been counted; accepted readings of 100 and 120 give
            // 110.
            if (luxCount > 0) {
                res = luxSum / (float) luxCount;
            }
        } finally {
            lock.unlock();
        }
        return res;
    }
}
