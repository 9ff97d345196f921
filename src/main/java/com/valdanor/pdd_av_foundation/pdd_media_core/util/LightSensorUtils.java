/*
 * A static light-sensor monitor. tickStart registers a listener on the default light sensor, and
 * tickStop unregisters it. Each event's value is handed to a pool thread that stores it as
 * currentLux and folds it into every LightSample in samples. The running flag makes repeated
 * starts or stops no-ops, and the lock guards samples and the currentLux read.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CommonShell;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LightSensorUtils {
    private static SensorManager sensorManager;
    private static LightSensorListener listener;
    private static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * A fair lock, so waiting threads acquire it in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private static float sampleMin = -1;
    private static float sampleMax = -1;
    private static float sampleLast = -1;
    /**
     * -1 means no reading since the last start.
     */
    private static float currentLux = -1;
    private static float luxOffset = 0;
    private static long startTime = 0;
    private static LinkedList<LightSample> samples = new LinkedList<>();
    private static boolean tickActive = false;

    private static void startSensor() {
        if (running.getAndSet(true)) {
            return;
        }
        Logger2.info("LightUtils", "start new");
        // Reset so getCurrentLux returns -1 until the first reading after this start.
        currentLux = -1;
        sensorManager = (SensorManager) SensitiveApiGuard.getSystemService(CommonShell.getInstance().getContext() , Context.SENSOR_SERVICE);
        Sensor lightSensor = SensitiveApiGuard.getDefaultSensor(sensorManager, Sensor.TYPE_LIGHT);
        // Without a light sensor, running stays true, so later tickStart calls do nothing until
        // tickStop clears it.
        if (lightSensor != null) {
            Logger2.info("LightUtils", "has sensor");
            listener = new LightSensorListener();
            SensitiveApiGuard.registerSensorListener(sensorManager, listener, lightSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            Logger2.error("LightUtils", "has no sensor");
        }
    }

    public static void tickStart() {
        Logger2.info("LightUtils", "tickStart");
        tickActive = true;
        startSensor();
    }

    private static void stopSensor() {
        if (!running.getAndSet(false)) {
            return;
        }
        Logger2.info("LightUtils", "stop new");
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
            sensorManager = null;
        }
        listener = null;
    }

    public static void tickStop() {
        Logger2.info("LightUtils", "tickStop");
        stopSensor();
        tickActive = false;
    }

    /**
     * -1 in minLux, maxLux or lastLux means no reading yet; sumLux / sampleCount gives the average
     * of counted readings.
     */
    public static class LightSample {
        public float minLux = -1;
        public float maxLux = -1;
        public float sumLux = 0;
        public float lastLux = -1;
        public float sampleCount = 0;
    }

    public static float getCurrentLux() {
        float result;
        lock.lock();
        result = currentLux;
        lock.unlock();
        return result;
    }

    private static class LightSensorListener implements SensorEventListener {
        private float lastValue;

        private void updateLux(float lux) {
            currentLux = lux;
            lock.lock();
            for (LightSample sample : samples) {
                // The < 0 test lets the first reading replace the -1 placeholder.
                if (lux < sample.minLux || sample.minLux < 0) {
                    sample.minLux = lux;
                }
                if (lux > sample.maxLux || sample.maxLux < 0) {
                    sample.maxLux = lux;
                }
                // only count a reading when it differs noticeably from the last counted one
                if (Math.abs(lux - sample.lastLux) >= 5 || sample.lastLux < 0) {
                    sample.lastLux = lux;
                    sample.sumLux += lux;
                    sample.sampleCount++;
                }
            }
            lock.unlock();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive after tickStop cleared running are dropped.
            if (event.sensor.getType() != Sensor.TYPE_LIGHT || !running.get()) {
                return;
            }
            // The pooled task reads lastValue when it runs, so it may see a newer event's value
            // rather than its own.
            lastValue = event.values[0];
            ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "LightUtils#onSensorChanged", () -> dispatchLux());
        }

        private void dispatchLux() {
            updateLux(lastValue);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

}
