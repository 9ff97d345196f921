/*
 * Keeps a process-wide registry of running image-load tasks keyed by execution id, so that their
 * load ids can be logged. The two-argument-plus-pool a adds a task, the gif-named a removes it and
 * logs the finish while the background or screen-off flag is set, and the single-argument a dumps
 * one pool at most once per 500 ms. Pool 1 maps to sourceRunnableMap and pool 0 to
 * diskRunnableMap, while a null record puts the id in dynamicRunnableIds instead. Concurrent
 * collections let worker threads call these without locks.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.Glide2;
import com.bumptech.glide.util.Clock;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RunnableMonitor {

    private static final String TAG = "Image.RunnableMonitor";

    /**
     * The holder defers creation until getInstance is first called, and class initialization runs
     * that creation once.
     */
    private static class SingletonHolder {
        static final RunnableMonitor instance = new RunnableMonitor();
    }

    public static RunnableMonitor getInstance() {
        return SingletonHolder.instance;
    }

    private RunnableMonitor() {
        // Do nothing.
    }

    private final AtomicBoolean isBackground = new AtomicBoolean(false);
    private final AtomicBoolean isScreenOff = new AtomicBoolean(false);
    /**
     * Clock timestamps for the two log throttles below, read and written without locking.
     */
    private long lastPoolCheckTime = 0;
    private long lastGifCheckTime = 0;
    
    /**
     * Package-private so RunnableMonitor$1 can read the pending tasks.
     */
    final Map<Long, ImageLoadRecord> diskRunnableMap = new ConcurrentHashMap<>();

    final Map<Long, ImageLoadRecord> sourceRunnableMap = new ConcurrentHashMap<>();

    /**
     * A list, so the same id may be added more than once; each removal drops one occurrence.
     */
    final List<Long> dynamicRunnableIds = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    String formatLoadIds(Map<Long, ImageLoadRecord> poolMap) {
        List<Long> loadIdList = new ArrayList<>();
        for (Map.Entry<Long, ImageLoadRecord> entry : poolMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ImageLoadRecord) {
                ImageLoadRecord record = (ImageLoadRecord) value;
                if (record != null) {
                    loadIdList.add(record.loadId);
                }
            }
        }
        return loadIdList.toString();
    }

    /**
     * Pool numbers other than 0 and 1 are ignored when a record is given; a null record always
     * appends the id to the dynamic list.
     */
    public void a(long execId, ImageLoadRecord record, int poolNum) {
        if (record != null) {
            switch(poolNum) {
                case 1:
                    SafeCollections.put(sourceRunnableMap, execId, record);
                    break;
                case 0:
                    SafeCollections.put(diskRunnableMap, execId, record);
                    break;
                default:
                    break;
            }
        } else {
            dynamicRunnableIds.add(execId);
        }
    }

    @SuppressWarnings("unchecked")
    public void a(final String gifName, long execId, ImageLoadRecord record, int poolNum) {
        // -1 marks a task without a record and selects the gif log branch below.
        long loadId = -1;
        if (record != null) {
            loadId = record.loadId;
            switch(poolNum) {
                case 1:
                    sourceRunnableMap.remove(execId);
                    break;
                case 0:
                    diskRunnableMap.remove(execId);
                    break;
                default:
                    break;
            }
        } else {
            // execId is boxed to Long here, so this removes a matching element rather than
            // treating the value as an index.
            dynamicRunnableIds.remove(execId);
        }

        // 发生在后台或者滅屏打印afterExecute
        if (isBackground.get() || isScreenOff.get()) {
            if (loadId != -1) {
                Logger.i(TAG, "afterExecute loadId:%d, isBackground:%b, isScreenOff:%b",
                        loadId, isBackground.get(), isScreenOff.get());
            } else {
                // gif的afterExecute 2.5秒打印一次
                if (Clock.elapsedSince(lastGifCheckTime) < 2500) {
                    return;
                }
                Logger.i(TAG, "gif afterExecute loadId:%s, isBackground:%b, isScreenOff:%b",
                        gifName, isBackground.get(), isScreenOff.get());
                lastGifCheckTime = Clock.now();
            }
        }
    }

    public void a(int poolNum) {
        // The whole dump is skipped while load-step logging is off.
        if (!Glide2.getInstance().isLoadStepsEnabled()) {
            return;
        }

        // One throttle covers both pools, so a pool 0 dump within 500 ms of a pool 1 dump is
        // skipped.
        if (Clock.elapsedSince(lastPoolCheckTime) < 500) {
            return;
        } 
        
        switch(poolNum) {
            case 1:
                logPoolStatus(sourceRunnableMap, poolNum);
                if(SafeCollections.size(dynamicRunnableIds) > 0) {
                    Logger.i(TAG, "poolNum:" + poolNum + ", dynamicImageRunnableIds.size:"
                            + SafeCollections.size(dynamicRunnableIds));
                }
                break;
            case 0:
                logPoolStatus(diskRunnableMap, poolNum);
                break;
            default:
                break;
        }

        // Updated even for an unknown poolNum, so such a call also delays the next dump.
        lastPoolCheckTime = Clock.now();
    }

    @SuppressWarnings("unchecked")
    private void logPoolStatus(Map<Long, ImageLoadRecord> poolMap, int poolNum) {
        int size = SafeCollections.size(poolMap);
        if (size > 0) {
            for (Map.Entry<Long, ImageLoadRecord> entry : poolMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof ImageLoadRecord) {
                    ImageLoadRecord record = (ImageLoadRecord) value;
                    if (record != null) {
                        Logger.i(TAG, "poolNum:" + poolNum + ", size:" + size + record.traceInfo());
                    }
                }
            }
        } else {
            Logger.i(TAG, "threadPoolNum:" + poolNum + ", jobs.size() = " + 0);
        }
    }
}
