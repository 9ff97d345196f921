/*
 * Hands out and caches the executors, scheduled executors, handler threads and handlers that the
 * app uses to run work on or off the main thread, keyed by ThreadBiz or SubThreadBiz. Each obtain
 * or get method looks in its own map. On the first request for a key it builds a Lazy executor
 * with a per-key thread count and queue and stores it, so later calls for that key share one
 * instance. Four shared executor fields back ioTask, computeTask, singleTask and the scheduling
 * calls, while uiTask posts to one main-looper PddHandler. Handler threads are counted by scenario
 * name and quit once the last scenario releases them.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Executor caches are guarded by this object's monitor through synchronized obtain methods. The
 * biz and sub-biz handler-thread maps each use their own map as the lock, so building an executor
 * and managing a handler thread never wait on the same lock.
 */
class ThreadPoolManager implements ThreadPoolManager2 {

    /**
     * Shared pool behind ioTask, getIoExecutor and the delayed half of ioTaskDelay; it uses the
     * one-argument constructor, the same shape obtainExecutor gives any unlisted ThreadBiz.
     */
    private final LazyThreadPoolExecutor ioExecutor = new LazyThreadPoolExecutor(ThreadBiz.Reserved);

    /**
     * Built exactly like ioExecutor but a separate instance, so work from computeTask and work
     * from ioTask sit in different pools.
     */
    private final LazyThreadPoolExecutor computeExecutor = new LazyThreadPoolExecutor(ThreadBiz.Reserved);

    /**
     * Scheduled executor built with a count of 1 and the "Single" name argument; singleTask runs
     * on it, and ioTaskDelay uses it only to wait out the delay before handing work to ioExecutor.
     */
    private final LazyScheduledExecutor singleExecutor = new LazyScheduledExecutor(ThreadBiz.Reserved, 1, "Single");

    /**
     * Default-sized scheduled executor shared by every scheduleTask, delayTask,
     * scheduleWithFixedDelay and periodTask call, whatever biz is passed; biz and scenario only
     * travel along as arguments.
     */
    private final LazyScheduledExecutor scheduledExecutor = new LazyScheduledExecutor(ThreadBiz.Reserved);

    /**
     * Per-biz pools from obtainExecutor; plain HashMaps like this one are only read and written
     * inside synchronized methods of this class.
     */
    private final Map<ThreadBiz, PddExecutor> executors = new HashMap<>();
    /**
     * Shared by obtainSubExecutor and obtainCustomPriorityExecutor, so whichever of the two runs
     * first for a SubThreadBiz fixes that pool's shape for both.
     */
    private final Map<SubThreadBiz, PddExecutor> subExecutors = new HashMap<>();
    /**
     * Kept apart from subExecutors, so the same SubThreadBiz can own a second, separately sized
     * pool here; PlayerSdk, for example, is 3,3 with a LinkedBlockingQueue and a 30L argument in
     * obtainSubExecutor but plain 3,3 in getSmartExecutor.
     */
    private final ConcurrentHashMap<SubThreadBiz, SmartExecutor> smartExecutors = new ConcurrentHashMap<>();
    /**
     * These maps are concurrent, yet their obtain methods are also synchronized; a key mapped to
     * null is treated as missing and replaced.
     */
    private final ConcurrentHashMap<ThreadBiz, PddScheduledExecutor> scheduledExecutors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<SubThreadBiz, PddScheduledExecutor> subScheduledExecutors = new ConcurrentHashMap<>();
    /**
     * Each biz maps to at most one HandlerThread. The scenario overload starts it on creation; the
     * deprecated start=false overload leaves it unstarted. This map's monitor also guards
     * bizThreadNames.
     */
    private final Map<ThreadBiz, HandlerThread> bizHandlerThreads = new HashMap<>();
    private final Map<SubThreadBiz, HandlerThread> subBizHandlerThreads = new HashMap<>();
    /**
     * Scenario names currently holding each biz thread; the thread is quit when the set becomes
     * empty. Because it is a Set, registering the same scenario twice counts once, so a single
     * destroy call for that scenario releases it.
     */
    private final Map<ThreadBiz, Set<String>> bizThreadNames = new HashMap<>();
    /**
     * Same scenario bookkeeping for sub-biz threads, guarded by the subBizHandlerThreads monitor.
     */
    private final Map<SubThreadBiz, Set<String>> subBizThreadNames = new HashMap<>();

    /**
     * Per-biz count-1 scheduled executors from obtainSingleExecutor(ThreadBiz), separate from the
     * shared singleExecutor field.
     */
    private final Map<ThreadBiz, PddScheduledExecutor> singleExecutorsByBiz = new HashMap<>();
    private final Map<SubThreadBiz, PddScheduledExecutor> subSingleExecutorsByBiz = new HashMap<>();

    /**
     * Main-looper handler behind uiTask, uiTaskDelay and removeUiTask; every caller of those
     * shares this one handler whatever ThreadBiz it passes.
     */
    private final PddHandler mainUiHandler = new PddHandler(ThreadBiz.Reserved, Looper.getMainLooper());


    /**
     * Returns the cached pool for biz or builds one. BS gets the 1,1 constructor, Papm gets 0 and
     * 16 with a SynchronousQueue, and every other biz gets the default constructor. A
     * SynchronousQueue holds no elements, so the Papm pool keeps no backlog in its queue.
     */
    @Override
    public synchronized PddExecutor obtainExecutor(ThreadBiz biz) {
        // A key that is present but mapped to null falls through and is overwritten below.
        if (executors.containsKey(biz) && SafeCollections.get(executors, biz) != null) {
            PddExecutor executor = SafeCollections.get(executors, biz);
            if (executor != null)
                return executor;
        }

        LazyThreadPoolExecutor executor;
        if (biz == ThreadBiz.BS) {
            executor = new LazyThreadPoolExecutor(biz, null, 1, 1);
        } else if(biz == ThreadBiz.Papm){
            executor = new LazyThreadPoolExecutor(biz, null, 0, 16, new SynchronousQueue<>());
        } else {
            executor = new LazyThreadPoolExecutor(biz);
        }

        // Stored while this monitor is still held, so two threads asking for the same new biz
        // cannot each build and keep a different pool.
        SafeCollections.put(executors, biz, executor);
        return executor;
    }

    /**
     * Picks the pool shape by the first branch below that matches the SubThreadBiz, passing
     * biz.getParent() and biz; a sub-biz listed nowhere gets the same 1,1 constructor as the first
     * group.
     */
    @Override
    public synchronized PddExecutor obtainSubExecutor(SubThreadBiz biz) {

        if (subExecutors.containsKey(biz) && SafeCollections.get(subExecutors, biz) != null) {
            PddExecutor executor = SafeCollections.get(subExecutors, biz);
            if (executor != null)
                return executor;
        }

        LazyThreadPoolExecutor executor;
        if (biz == SubThreadBiz.Base
                || biz == SubThreadBiz.Face
                || biz == SubThreadBiz.Segment
                || biz == SubThreadBiz.Gesture
                || biz == SubThreadBiz.PhotoTag
                || biz == SubThreadBiz.FaceSwap
                || biz == SubThreadBiz.SegmentHead
                || biz == SubThreadBiz.StartUpSingle
                || biz == SubThreadBiz.InitMeco
                || biz == SubThreadBiz.ChatSyncTask
                || biz == SubThreadBiz.ChatMSQueue
                || biz == SubThreadBiz.Au
                || biz == SubThreadBiz.LiveAPM
                || biz == SubThreadBiz.MarketPush
                || biz == SubThreadBiz.PxqCommon
                || biz == SubThreadBiz.MooreCommon
                || biz == SubThreadBiz.EffectDownload
                || biz == SubThreadBiz.IPCInvokerBindService
                || biz == SubThreadBiz.JsApiWorker
                || biz == SubThreadBiz.EffectNativeMonitor
                || biz == SubThreadBiz.SegmentBody
                ) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1);
        } else if (biz == SubThreadBiz.IrisCall
                || biz == SubThreadBiz.IrisChain
                || biz == SubThreadBiz.IrisDispatcher
                || biz == SubThreadBiz.IrisMultiPointOutputStream
                ) {
            // Iris sub-bizes get a SynchronousQueue, which stores nothing, and Integer.MAX_VALUE
            // in the position obtainCustomPriorityExecutor fills with maximumPoolSize, leaving the
            // thread count effectively uncapped.
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 0, Integer.MAX_VALUE, new SynchronousQueue<>());
        } else if (biz == SubThreadBiz.HybridCallNative) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1);
        } else if (biz == SubThreadBiz.MecoDexOptimizer) {
            // MecoDexOptimizer, FloatWindow, the Vita and Mango entries and the IPC invokers get
            // the 1,1 shape with an explicit LinkedBlockingQueue, which has no capacity limit when
            // built without one.
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.FloatWindow) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.VitaManager
                || biz == SubThreadBiz.VitaFetcher
                || biz == SubThreadBiz.MangoFetcher) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.GalerieUpload) {
            // The Galerie, player and PapmWorker branches pass equal counts, such as 10,10 here,
            // plus a 30L argument ahead of an unbounded LinkedBlockingQueue.
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 10, 10, 30L, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.PlayerSdk) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 3, 3, 30L, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.GaleriePartTask) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 6, 6, 30L, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.PlayerRelease
                || biz == SubThreadBiz.Test) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 8, 8, 30L, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.PapmWorker) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 16, 16, 30L, new LinkedBlockingQueue<>());
        } else if (biz == SubThreadBiz.IPCInvokerC
                || biz == SubThreadBiz.IPCInvokerS) {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1, new LinkedBlockingQueue<>());
        } else {
            executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1);
        }
        // Cached under this monitor before returning, so the branch choice above runs once per
        // SubThreadBiz.
        SafeCollections.put(subExecutors, biz, executor);
        return executor;
    }

    /**
     * If biz already has a pool from this method or from obtainSubExecutor, that pool is returned
     * unchanged and the requested sizes are ignored. Otherwise corePoolSize and maximumPoolSize go
     * straight into the four-argument constructor.
     */
    @Override
    public synchronized PddExecutor obtainCustomPriorityExecutor(SubThreadBiz biz, int corePoolSize, int maximumPoolSize,
                                                                 int priority, boolean daemon) {
        PddExecutor executor = SafeCollections.get(subExecutors, biz);
        if (executor != null) {
            return executor;
        }
        executor = new LazyThreadPoolExecutor(biz.getParent(), biz, corePoolSize, maximumPoolSize);
        SafeCollections.put(subExecutors, biz, executor);
        return executor;
    }

    /**
     * Meco gets min(half the processor count, 4) threads with a "ThreadFactory" name argument, and
     * other biz values get the default. With 6 processors, 6 >> 1 = 3, giving 3; with 12
     * processors, 6 is capped to 4.
     */
    @Override
    public synchronized PddScheduledExecutor obtainScheduledExecutor(ThreadBiz biz) {
        if (scheduledExecutors.containsKey(biz) && SafeCollections.get(scheduledExecutors, biz) != null) {
            PddScheduledExecutor executor = SafeCollections.get(scheduledExecutors, biz);
            if (executor != null)
                return executor;
        }
        LazyScheduledExecutor executor;
        if (biz == ThreadBiz.Meco) {
            executor = new LazyScheduledExecutor(biz,
                    Math.min(Runtime.getRuntime().availableProcessors() >> 1, 4),
                    "ThreadFactory");
        } else {
            executor = new LazyScheduledExecutor(biz);
        }

        SafeCollections.put(scheduledExecutors, biz, executor);
        return executor;
    }

    @Override
    public synchronized PddScheduledExecutor obtainSubScheduledExecutor(SubThreadBiz biz) {
        if (subScheduledExecutors.containsKey(biz) && SafeCollections.get(subScheduledExecutors, biz) != null) {
            PddScheduledExecutor executor = SafeCollections.get(subScheduledExecutors, biz);
            if (executor != null) {
                return executor;
            }
        }

        // Every sub-biz gets a count of 1, with the parent biz first and biz.getName() as the name
        // argument.
        PddScheduledExecutor executor = new LazyScheduledExecutor(biz.getParent(), biz, 1, biz.getName());
        SafeCollections.put(subScheduledExecutors, biz, executor);
        return executor;
    }

    /**
     * Deprecated alias that returns the shared singleExecutor rather than one scoped to a biz;
     * obtainSingleExecutor(ThreadBiz) gives per-biz instances.
     */
    @Override
    @Deprecated
    public PddScheduledExecutor obtainSingleExecutor() {
        return singleExecutor;
    }

    /**
     * This method and getScheduledExecutor both return the same shared scheduledExecutor that the
     * scheduleTask and delayTask methods use.
     */
    @Override
    @Deprecated
    public PddScheduledExecutor obtainScheduledExecutor() {
        return scheduledExecutor;
    }

    @Override
    public PddScheduledExecutor getScheduledExecutor() {
        return scheduledExecutor;
    }

    /**
     * Each biz gets its own count-1 scheduled executor. These are separate instances, unlike the
     * one shared singleExecutor behind singleTask.
     */
    @Override
    public synchronized PddScheduledExecutor obtainSingleExecutor(ThreadBiz biz) {
        //biz执行器存在则取，否则新建出来
        if (singleExecutorsByBiz.containsKey(biz) && SafeCollections.get(singleExecutorsByBiz, biz) != null) {
            PddScheduledExecutor existing = SafeCollections.get(singleExecutorsByBiz, biz);
            if (existing != null) {
                return existing;
            }
        }

        PddScheduledExecutor executor = new LazyScheduledExecutor(biz, 1);
        SafeCollections.put(singleExecutorsByBiz, biz, executor);
        return executor;
    }

    /**
     * Sub-biz form of obtainSingleExecutor: passes the parent biz and the sub-biz with a count of
     * 1, cached in subSingleExecutorsByBiz.
     */
    @Override
    public synchronized PddScheduledExecutor obtainSubSingleExecutor(SubThreadBiz biz) {
        if (subSingleExecutorsByBiz.containsKey(biz) && SafeCollections.get(subSingleExecutorsByBiz, biz) != null) {
            PddScheduledExecutor existing = SafeCollections.get(subSingleExecutorsByBiz, biz);
            if (existing != null) {
                return existing;
            }
        }

        PddScheduledExecutor executor = new LazyScheduledExecutor(biz.getParent(), biz, 1);
        SafeCollections.put(subSingleExecutorsByBiz, biz, executor);
        return executor;
    }

    /**
     * The tracking hooks hand back fresh empty containers (a list, a snapshot over an empty map
     * with false, a queue), so callers never receive null from them.
     */
    @Override
    public List<Object> getThreadPoolStats() {
        return new ArrayList<>();
    }

    @Override
    public TrackSnapshot endTrackTasks(Scenario scenario) {
        return new TrackSnapshot(new HashMap<>(), false);
    }

    @Override
    public Queue<Object> stopTracks(Scenario scenario) {
        return new LinkedList<>();
    }

    /**
     * Every scheduling overload goes to the one shared scheduledExecutor whatever the biz; biz and
     * scenario are passed through unchanged.
     */
    @Override
    public ScheduledFuture<?> scheduleTask(ThreadBiz biz, String scenario, Runnable runnable, long delay, TimeUnit unit) {
        return scheduledExecutor.scheduleTask(biz, scenario, runnable, delay, unit);
    }

    @Override
    public <V> Future<V> scheduleTask(ThreadBiz biz, String scenario, Callable<V> callable, long delay, TimeUnit unit) {
        return scheduledExecutor.scheduleTask(biz, scenario, callable, delay, unit);
    }

    @Override
    public <V> Future<V> delayTask(ThreadBiz biz, String scenario, Callable<V> callable, long delay) {
        return scheduledExecutor.scheduleTask(biz, scenario, callable, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String scenario, Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return scheduledExecutor.scheduleWithFixedDelay(biz, scenario, command, initialDelay, delay, unit);
    }

    /**
     * The period is handed to scheduleWithFixedDelay as its delay argument in milliseconds; no
     * fixed-rate call is made.
     */
    @Override
    public ScheduledFuture<?> periodTask(ThreadBiz biz, String scenario, Runnable command, long initialDelay, long period) {
        return scheduledExecutor.scheduleWithFixedDelay(biz, scenario, command, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void beginTrackTasks(Scenario scenario) {

    }

    @Override
    public ThreadFactory obtainThreadFactory(ThreadBiz biz, String scenario) {
        return Executors.defaultThreadFactory();
    }

    /**
     * Returns the biz's shared HandlerThread, named biz.name(), creating and starting it on first
     * use. It records scenario so that destroyBizHandlerThread(biz, scenario) can tell when the
     * last user is gone.
     */
    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, String scenario) {
        HandlerThread bizHandlerThread;
        synchronized (bizHandlerThreads) {
            bizHandlerThread = SafeCollections.get(bizHandlerThreads, biz);
            if (bizHandlerThread == null) {
                bizHandlerThread = new HandlerThread(biz.name());
                SafeCollections.put(bizHandlerThreads, biz, bizHandlerThread);
                // Started inside the lock right after being stored, so no caller of this overload
                // sees it unstarted. A thread created earlier by the start=false overload is
                // returned as it is, without being started here.
                bizHandlerThread.start();
            }
            Set<String> threadNames = SafeCollections.get(bizThreadNames, biz);
            if (threadNames == null) {
                threadNames = new HashSet<>();
                SafeCollections.put(bizThreadNames, biz, threadNames);
            }
            // Adding a scenario that is already present changes nothing, so obtain and destroy
            // calls must pair up per distinct scenario, not per call.
            threadNames.add(scenario);
        }
        return bizHandlerThread;
    }

    /**
     * Sub-biz twin of obtainBizHandlerThread: the thread is named with the parent's enum name, a
     * "#", then the sub-biz enum name, and scenarios go into subBizThreadNames under the
     * subBizHandlerThreads lock.
     */
    @Override
    public HandlerThread getSubBizHandlerThread(SubThreadBiz subBiz, String scenario) {
        HandlerThread subBizHandlerThread;
        synchronized (subBizHandlerThreads) {
            subBizHandlerThread = SafeCollections.get(subBizHandlerThreads, subBiz);
            if (subBizHandlerThread == null) {
                subBizHandlerThread = new HandlerThread(subBiz.getParent().name() + "#" + subBiz.name());
                SafeCollections.put(subBizHandlerThreads, subBiz, subBizHandlerThread);
                subBizHandlerThread.start();
            }
            Set<String> threadNames = SafeCollections.get(subBizThreadNames, subBiz);
            if (threadNames == null) {
                threadNames = new HashSet<>();
                SafeCollections.put(subBizThreadNames, subBiz, threadNames);
            }
            threadNames.add(scenario);
        }
        return subBizHandlerThread;
    }

    /**
     * Drops scenario and quits the thread only when no scenario remains. If subBiz has no recorded
     * scenarios at all, for example because its thread came from obtainSubBizHandlerThread(subBiz,
     * start), the first call removes and quits it.
     */
    @Override
    public void destroySubBizHandlerThread(SubThreadBiz subBiz, String scenario) {
        synchronized (subBizHandlerThreads) {
            Set<String> threadNames = SafeCollections.get(subBizThreadNames, subBiz);
            if (threadNames != null) {
                threadNames.remove(scenario);
            }
            if (threadNames == null || threadNames.size() == 0) {
                HandlerThread handlerThread = subBizHandlerThreads.remove(subBiz);
                if (handlerThread != null) {
                    // quit() stops the looper without running the messages still queued. The map
                    // entry is already gone, so a later getSubBizHandlerThread builds and starts a
                    // new thread.
                    handlerThread.quit();
                }
                subBizThreadNames.remove(subBiz);
            }
        }
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz, String scenario) {
        synchronized (bizHandlerThreads) {
            Set<String> threadNames = SafeCollections.get(bizThreadNames, biz);
            if (threadNames != null) {
                threadNames.remove(scenario);
            }
            // the thread is only torn down once no scenario uses it any more
            if (threadNames == null || threadNames.size() == 0) {
                // Goes through destroyBizHandlerThread(biz) to (biz, true). That method takes the
                // bizHandlerThreads monitor again, which Java allows because the lock is
                // reentrant.
                destroyBizHandlerThread(biz);
            }
        }
    }

    @Deprecated
    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, boolean start) {
        HandlerThread bizHandlerThread;
        synchronized (bizHandlerThreads) {
            bizHandlerThread = SafeCollections.get(bizHandlerThreads, biz);
            if (bizHandlerThread == null) {
                bizHandlerThread = new HandlerThread(biz.name());
                SafeCollections.put(bizHandlerThreads, biz, bizHandlerThread);

                if (start) {
                    bizHandlerThread.start();
                }
            }
        }
        return bizHandlerThread;
    }

    @Deprecated
    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz) {
        return obtainBizHandlerThread(biz, true);
    }

    /**
     * Worker handlers, new or cached, all bind to the one HandlerRegistry.LooperHolder.looper, so
     * their messages run one at a time on that looper's thread whatever biz is given.
     */
    @Override
    public Handler newWorkerHandler2(ThreadBiz biz, String scenario) {
        return new Handler(HandlerRegistry.LooperHolder.looper);
    }

    @Override
    public Handler getWorkerHandler2(ThreadBiz biz) {
        // A new Handler is offered with putIfAbsent and the map is read again, so the caller gets
        // whatever handler the map then holds, which may be one another thread stored first.
        Handler handler = SafeCollections.get(HandlerRegistry.workerHandlerObjects, biz);
        if (handler == null) {
            HandlerRegistry.workerHandlerObjects.putIfAbsent(biz, new Handler(HandlerRegistry.LooperHolder.looper));
            handler = SafeCollections.get(HandlerRegistry.workerHandlerObjects, biz);
        }
        return handler;
    }

    @Deprecated
    @Override
    public Handler newMainHandler2(ThreadBiz biz, String scenario) {
        return new Handler(Looper.getMainLooper());
    }

    @Deprecated
    @Override
    public Handler getMainHandler2(ThreadBiz biz) {
        // Same putIfAbsent-then-read caching as getWorkerHandler2, but bound to the main looper.
        Handler handler = SafeCollections.get(HandlerRegistry.mainHandlerObjects, biz);
        if (handler == null) {
            HandlerRegistry.mainHandlerObjects.putIfAbsent(biz, new Handler(Looper.getMainLooper()));
            handler = SafeCollections.get(HandlerRegistry.mainHandlerObjects, biz);
        }
        return handler;
    }

    @Deprecated
    @Override
    public Handler newHandler2(ThreadBiz biz, Looper looper, String scenario) {
        return new Handler(looper);
    }

    @Deprecated
    @Override
    public Handler newHandler2(ThreadBiz biz, Looper looper, String scenario, Handler.Callback callback) {
        return new Handler(looper, callback);
    }

    @Deprecated
    @Override
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz subBiz, boolean start) {
        HandlerThread subBizHandlerThread;
        synchronized (subBizHandlerThreads) {
            subBizHandlerThread = SafeCollections.get(subBizHandlerThreads, subBiz);
            if (subBizHandlerThread == null) {
                subBizHandlerThread = new HandlerThread(subBiz.getParent().name() + "#" + subBiz.name());
                SafeCollections.put(subBizHandlerThreads, subBiz, subBizHandlerThread);
                if (start) {
                    subBizHandlerThread.start();
                }
            }
        }
        return subBizHandlerThread;
    }

    /**
     * With quit false the thread is only dropped from the map and keeps running, so the caller
     * then owns it. Scenario names recorded for subBiz are cleared from subBizThreadNames.
     */
    @Deprecated
    @Override
    public void destroySubBizHandlerThread(SubThreadBiz subBiz, boolean quit) {
        synchronized (subBizHandlerThreads) {
            // Any scenarios still registered are disregarded: the entry is removed even if other
            // callers hold one, and a later getSubBizHandlerThread creates a new thread.
            HandlerThread handlerThread = subBizHandlerThreads.remove(subBiz);
            if (handlerThread != null && quit) {
                handlerThread.quit();
            }
            subBizThreadNames.remove(subBiz);
        }
    }

    /**
     * Creates and starts a new HandlerThread on every call. It is stored in no map, so no destroy
     * method can find it and only the caller can quit it.
     */
    @Override
    public HandlerThread createSubBizHandlerThread(SubThreadBiz subBiz) {
        HandlerThread subBizHandlerThread = new HandlerThread(subBiz.getParent().name() + "#" + subBiz.name());
        subBizHandlerThread.start();
        return subBizHandlerThread;
    }

    /**
     * Starts a plain Thread named parent#sub; the three-argument overload below leaves starting to
     * the caller when isStart is false.
     */
    @Override
    public Thread createSubBizThread(SubThreadBiz subBiz, Runnable runnable) {
        Thread subBizThread = new Thread(runnable, subBiz.getParent().name() + "#" + subBiz.name());
        subBizThread.start();
        return subBizThread;
    }

    @Override
    public Thread createSubBizThread(SubThreadBiz subBiz, Runnable runnable, boolean isStart) {
        Thread subBizThread = new Thread(runnable, subBiz.getParent().name() + "#" + subBiz.name());
        if (isStart) {
            subBizThread.start();
        }

        return subBizThread;
    }

    @Override
    @Deprecated
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz subBiz) {
        return obtainSubBizHandlerThread(subBiz, true);
    }

    @Override
    @Deprecated
    public void destroySubBizHandlerThread(SubThreadBiz subBiz) {
        destroySubBizHandlerThread(subBiz, true);
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz) {
        destroyBizHandlerThread(biz, true);
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz, boolean quit) {
        // With quit false the thread keeps running outside the map and the caller owns it.
        // bizThreadNames is cleared too, so scenarios still registered no longer count.
        synchronized (bizHandlerThreads) {
            HandlerThread handlerThread = bizHandlerThreads.remove(biz);
            if (handlerThread != null && quit) {
                handlerThread.quit();
            }
            bizThreadNames.remove(biz);
        }
    }

    /**
     * The deprecated PddHandler factories bind worker handlers to the shared registry looper and
     * main handlers to the main looper. They pass the callback or consumer and handleLooperExist
     * straight to the constructor.
     */
    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandleCallback callback) {
        return new PddHandler(biz, HandlerRegistry.LooperHolder.looper, callback);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandleCallback callback, boolean handleLooperExist) {
        return new PddHandler(biz, HandlerRegistry.LooperHolder.looper, callback, handleLooperExist);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.MessageConsumer consumer) {
        return new PddHandler(biz, HandlerRegistry.LooperHolder.looper, consumer);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.MessageConsumer consumer, boolean handleLooperExist) {
        return new PddHandler(biz, HandlerRegistry.LooperHolder.looper, consumer, handleLooperExist);
    }

    @Override
    @Deprecated
    public PddHandler getWorkerHandler(ThreadBiz biz) {
        PddHandler handler = SafeCollections.get(HandlerRegistry.workerHandlers, biz);
        if (handler == null) {
            HandlerRegistry.workerHandlers.putIfAbsent(biz, new PddHandler(biz, HandlerRegistry.LooperHolder.looper));
            handler = SafeCollections.get(HandlerRegistry.workerHandlers, biz);
        }
        return handler;
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz) {
        return new PddHandler(biz, HandlerRegistry.LooperHolder.looper);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, boolean handleLooperExist) {
        return new PddHandler(biz, HandlerRegistry.LooperHolder.looper, handleLooperExist);
    }


    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandleCallback callback) {
        return new PddHandler(biz, Looper.getMainLooper(), callback);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandleCallback callback, boolean handleLooperExist) {
        return new PddHandler(biz, Looper.getMainLooper(), callback, handleLooperExist);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.MessageConsumer consumer) {
        return new PddHandler(biz, Looper.getMainLooper(), consumer);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.MessageConsumer consumer, boolean handleLooperExist) {
        return new PddHandler(biz, Looper.getMainLooper(), consumer, handleLooperExist);
    }

    @Override
    @Deprecated
    public PddHandler getMainHandler(ThreadBiz biz) {
        PddHandler handler = SafeCollections.get(HandlerRegistry.mainHandlers, biz);
        if (handler == null) {
            HandlerRegistry.mainHandlers.putIfAbsent(biz, new PddHandler(biz, Looper.getMainLooper()));
            handler = SafeCollections.get(HandlerRegistry.mainHandlers, biz);
        }
        return handler;
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz) {
        return new PddHandler(biz, Looper.getMainLooper());
    }


    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, boolean handleLooperExist) {
        return new PddHandler(biz, Looper.getMainLooper(), handleLooperExist);
    }


    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandleCallback callback) {
        return new PddHandler(biz, looper, callback);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandleCallback callback, boolean handleLooperExist) {
        return new PddHandler(biz, looper, callback, handleLooperExist);
    }


    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.MessageConsumer consumer) {
        return new PddHandler(biz, looper, consumer);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.MessageConsumer consumer, boolean handleLooperExist) {
        return new PddHandler(biz, looper, consumer, handleLooperExist);
    }

    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper) {
        return new PddHandler(biz, looper);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, boolean handleLooperExist) {
        return new PddHandler(biz, looper, handleLooperExist);
    }


    /**
     * Looper.myQueue() is the calling thread's queue, so the idle task runs when the main looper
     * is idle only if this is called on the main thread; on a thread without a Looper the call
     * fails.
     */
    @Override
    public void addMainIdleHandler(MainIdleTask idleTask) {
        Looper.myQueue().addIdleHandler(idleTask);
    }

    /**
     * Removal also targets the calling thread's queue, so it has to run on the same thread that
     * added the task.
     */
    @Override
    public void removeMainIdleHandler(MainIdleTask idleTask) {
        Looper.myQueue().removeIdleHandler(idleTask);
    }

    @Override
    public void addMainIdleHandler(MainIdleTask idleTask, long timeout) {
        Looper.myQueue().addIdleHandler(idleTask);
    }

    @Override
    public void ioTask(ThreadBiz biz, String scenario, Runnable runnable) {
        ioExecutor.execute(biz, scenario, runnable);
    }

    @Override
    @Deprecated
    public void ioTaskDelay(final ThreadBiz biz, final String scenario, final Runnable runnable, long delay/*ms*/) {
        // The single executor only waits out the delay, under ThreadBiz.Reserved with the scenario
        // prefixed "ioDelay_". When the delay ends, ioTask moves the runnable to ioExecutor with
        // its original biz and scenario, so the io work itself does not occupy the single thread.
        // Nothing is returned, so the delay cannot be cancelled.
        singleExecutor.scheduleTask(ThreadBiz.Reserved, "ioDelay_" + scenario, new Runnable() {
            @Override
            public void run() {
                ioTask(biz, scenario, runnable);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Same scheduledExecutor as scheduleTask, with the unit fixed to milliseconds; a delay of 500
     * runs the task after half a second.
     */
    @Override
    public ScheduledFuture<?> delayTask(ThreadBiz biz, String scenario, Runnable runnable, long delay/*ms*/) {
        return scheduledExecutor.scheduleTask(biz, scenario, runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The deprecated and current getters return the same ioExecutor instance, and likewise for
     * computeExecutor below.
     */
    @Override
    @Deprecated
    public PddExecutor obtainIoExecutor() {
        return ioExecutor;
    }

    @Override
    public PddExecutor getIoExecutor() {
        return ioExecutor;
    }

    @Override
    @Deprecated
    public PddExecutor obtainComputeExecutor() {
        return computeExecutor;
    }

    @Override
    public PddExecutor getComputeExecutor() {
        return computeExecutor;
    }

    @Override
    public void uiTask(ThreadBiz biz, String scenario, Runnable runnable) {
        mainUiHandler.post(scenario, runnable);
    }

    @Override
    public void uiTaskDelay(ThreadBiz biz, String scenario, Runnable runnable, long delay/*ms*/) {
        mainUiHandler.postDelayed(scenario, runnable, delay);
    }

    @Override
    public void removeUiTask(Runnable task) {
        // Acts only on mainUiHandler, the handler that uiTask and uiTaskDelay post to; tasks
        // posted to a View or to another handler are not affected.
        mainUiHandler.removeCallbacks(task);
    }

    @Override
    public void uiTaskWithView(View view, ThreadBiz biz, String scenario, Runnable r) {
        // Posts r itself, so to cancel it pass r to the view's removeCallbacks; no handle is
        // returned.
        view.post(r);
    }

    @Override
    public void uiTaskDelayWithView(View view, ThreadBiz biz, String scenario, Runnable r, long delayMillis) {
        view.postDelayed(r, delayMillis);
    }

    @Override
    public ViewTask postTaskWithView(View view, ThreadBiz biz, String scenario, Runnable r) {
        // r is wrapped in a new ViewTask, and that wrapper is both posted and returned.
        // removeCallbacksWithView needs the wrapper, because passing r would not match what the
        // view queued.
        ViewTask pt = new ViewTask() {
            @Override
            public void run() {
                r.run();
            }
        };
        view.post(pt);
        return pt;
    }

    @Override
    public ViewTask postDelayTaskWithView(View view, ThreadBiz biz, String scenario, Runnable r, long delayMillis) {
        ViewTask pt = new ViewTask() {
            @Override
            public void run() {
                r.run();
            }
        };
        view.postDelayed(pt, delayMillis);
        return pt;
    }

    @Override
    public ViewTask postOnAnimationWithView(View view, ThreadBiz biz, String scenario, Runnable r) {
        // Same wrapper scheme, but View.postOnAnimation runs the task on the next animation frame
        // instead of as a plain post.
        ViewTask pt = new ViewTask() {
            @Override
            public void run() {
                r.run();
            }
        };
        view.postOnAnimation(pt);
        return pt;
    }

    @Override
    public ViewTask postOnAnimationDelayedWithView(View view, ThreadBiz biz, String scenario, Runnable r, long delayMillis) {
        ViewTask pt = new ViewTask() {
            @Override
            public void run() {
                r.run();
            }
        };
        view.postOnAnimationDelayed(pt, delayMillis);
        return pt;
    }


    @Override
    public boolean removeCallbacksWithView(View view, ViewTask task) {
        // Returns the View's own boolean result for removing a wrapper that one of the
        // post...WithView methods returned.
        return view.removeCallbacks(task);
    }

    @Override
    public void computeTask(ThreadBiz biz, String scenario, Runnable runnable) {
        // computeTask and singleTask pass biz and scenario through to execute on the shared
        // computeExecutor and singleExecutor.
        computeExecutor.execute(biz, scenario, runnable);
    }

    @Override
    public void singleTask(ThreadBiz biz, String scenario, Runnable runnable) {
        singleExecutor.execute(biz, scenario, runnable);
    }

    /**
     * Looks up or builds the sub-biz's smart executor through getSmartExecutor and hands it the
     * task together with scenario.
     */
    @Override
    public void runNonBlockTask(SubThreadBiz subBiz, String scenario, final Runnable task, boolean ordered) {
        SmartExecutor smartExecutor = getSmartExecutor(subBiz);
        smartExecutor.execute(scenario, task);
    }

    /**
     * Not synchronized; it relies on smartExecutors being a ConcurrentHashMap. If two threads miss
     * at once, each may build an executor, but putIfAbsent keeps the first and both return it from
     * the re-read, so the other is never stored.
     */
    @Override
    public SmartExecutor getSmartExecutor(SubThreadBiz biz) {
        SmartExecutor sExecutor = SafeCollections.get(smartExecutors, biz);
        if (sExecutor == null) {
            LazyThreadPoolExecutor executor;
            // These sizes are chosen apart from obtainSubExecutor, all through the four-argument
            // constructor with no explicit queue. IrisCall, for example, is 10,10 here but 0 and
            // Integer.MAX_VALUE with a SynchronousQueue there.
            switch (biz) {
                case InitMeco:
                case ChatSyncTask:
                case ChatMSQueue:
                case Au:
                case LiveAPM:
                case MarketPush:
                case PxqCommon:
                case StartUpSingle:
                case JsApiWorker:
                case EffectDownload:
                case IPCInvokerBindService:
                case EffectNativeMonitor:
                case FloatWindow:

                case MooreCommon:
                case LivePref:
                case Base:
                case Face:
                case Segment:
                case Gesture:
                case PhotoTag:
                case FaceSwap:
                case SegmentHead:
                case CsPush:
                case SegmentBody:
                case VitaManager:
                case VitaFetcher:
                case MangoFetcher:
                case MecoDexOptimizer:
                case AudioPlay:
                case LivePushHeartbeat:
                case LivePushHWEncoder:
                case LivePushSoftEncoder:
                case AutoCleaner:
                case ChatMSQPrepare:
                case SKIN:
                case PlayerPreloader:
                case MecoCompUpdate:
                case VitaFsOperation:
                case AlmightySingleEvent:
                case DynamicWP:
                case LegoLoad:
                case Goods: {
                    // This large group of sub-bizes all gets the 1,1 shape.
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1);
                    break;
                }
                case IPCInvokerC:
                case IPCInvokerS:
                case PlayerSdk:
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 3, 3);
                    break;
                case GaleriePartTask:
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 6, 6);
                    break;
                case Test:
                case ImageLocalDns:
                case PlayerRelease:
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 8, 8);
                    break;
                case IrisCall:
                case IrisChain:
                case IrisDispatcher:
                case IrisMultiPointOutputStream:
                case GalerieUpload:
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 10, 10);
                    break;
                case ImageDiskCache:
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 2, 2);
                    break;
                case RecoderGLRender:
                case BaseMediaEncoder:
                case MediaAudioEncoder:
                case MediaCodecAudioEncoder:
                case GLTextureView:
                case SystemAudioCapture:
                case ImageQualityDetector:
                case LivePushEncoderGLRender: {
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 5, 5);
                    break;
                }
                case PapmWorker: {
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 16, 16);
                    break;
                }
                case ImageSource: {
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 12, 12);
                    break;
                }
                case NetBase: {
                    // NetBase passes 0 and Integer.MAX_VALUE without a queue argument, unlike the
                    // Iris branch in obtainSubExecutor.
                    executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 0, Integer.MAX_VALUE);
                    break;
                }
                // An unlisted sub-biz falls back to 1,1 only while ThreadPoolState.enabled is
                // true. Otherwise IllegalArgumentException is thrown before anything is stored, so
                // a later call, made after the flag changes, tries again.
                default:
                    if (ThreadPoolState.enabled) {
                        executor = new LazyThreadPoolExecutor(biz.getParent(), biz, 1, 1);
                    } else {
                        throw new IllegalArgumentException(biz.name() + " is not registered for obtainSubExecutor.");
                    }
                    break;
            }
            smartExecutors.putIfAbsent(biz, executor);
            sExecutor = SafeCollections.get(smartExecutors, biz);
        }
        return sExecutor;
    }
}
