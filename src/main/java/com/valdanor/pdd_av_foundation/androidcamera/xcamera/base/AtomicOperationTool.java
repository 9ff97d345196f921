/*
 * Runs camera operations such as open, close, switch, preview-size change, restart and final
 * dispose one at a time, in the order they are added, on the camera handler. Callers queue an
 * Operation through addOperation, and only the head of the queue is posted. Its task must call
 * removeOperation with the operation's name when it finishes; that fires the listener for its type
 * and posts the next head. Adding a close or finalDispose drops queued operations that have not
 * started, and marks running ones blocked with a timeout so they cannot hold the queue for ever. A
 * fair lock guards the queue and the closing flag.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import android.os.SystemClock;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.flash.CameraStateTracker;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewSizeListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.StartListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.lifecycle.ForegroundChecker;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AtomicOperationTool {
    /**
     * The identity tag makes each instance's log lines distinct when several tools exist at once.
     */
    private final String tag = "AtomicOperationTool_" + SafeCollections.identityTag(this);
    /**
     * The head is the only entry that may be running. An executeTime of 0 means not yet posted, a
     * positive value means posted, and -1 means it was added after disposal and will never be
     * posted.
     */
    private List<Operation> operations = new ArrayList();
    /**
     * The lock is fair, so threads waiting to add or remove operations get it in arrival order.
     * Every dispatchCallback call happens while it is held.
     */
    private ReentrantLock lock;
    /**
     * Set once a finalDispose is queued. After that, addOperation never queues anything that can
     * run.
     */
    private AtomicBoolean disposed;
    private PddHandler callbackHandler;
    private PddHandler cameraHandler;
    private CameraStateTracker stateTracker;
    private boolean noOpenCbIfClose;
    private boolean noOpenCbIfCloseV2;
    private boolean noOpenErrorCbInBack;
    /**
     * True from the moment a close or finalDispose is queued until that entry is removed or its
     * close callback is dispatched. While true, and with noOpenCbIfClose on, open callbacks are
     * dropped.
     */
    private boolean inClosing;

    /**
     * The longest time in milliseconds that a blocked operation may hold the queue after a close
     * arrives. 2000 is used as both the config default and the parser fallback, and the value is
     * read once per class load.
     */
    private static int maxBlockTime = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.operation_max_block_time", "2000"), 2000);

    /**
     * One queued unit of work plus the listener that matches its type. removeOperation finds an
     * entry by name and takes the first match, so names in the queue should be distinct.
     */
    public static class Operation {
        public String name;
        public String type;
        /**
         * Created only for "close" operations, and counted down when the entry is removed or
         * flushed, so a caller can wait for the close to finish.
         */
        public CountDownLatch closeLatch;
        public long createTime;
        public long executeTime;
        public Runnable task;
        public CameraOpenListener openListener;
        public CameraClosedListener closeListener;
        public CameraSwitchListener switchListener;
        public PreviewSizeListener previewSizeListener;
        public StartListener restartListener;
        /**
         * When true, the completion callback runs on the thread that removes the operation instead
         * of being posted to the callback handler.
         */
        public boolean runDirectly;
        /**
         * Set when a close arrives while this operation is already running.
         * removeBlockAndExecuteOne then drops it once maxBlockTime has passed.
         */
        public boolean blocked;

        public Operation(Runnable task, String name, String type) {
            this.name = name;
            this.task = task;
            this.type = type;
            // Uses elapsedRealtime, so the delay logged when the operation starts (executeTime
            // minus createTime) is not affected by wall-clock changes.
            this.createTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * stateTracker and callbackHandler are used without null checks. A null cameraHandler makes
     * the camera thread count as dead, so every operation is flushed.
     */
    public AtomicOperationTool(PddHandler callbackHandler, PddHandler cameraHandler, CameraStateTracker stateTracker) {
        lock = new ReentrantLock(true);
        disposed = new AtomicBoolean(false);
        this.callbackHandler = callbackHandler;
        this.cameraHandler = cameraHandler;
        this.noOpenCbIfClose = AbTestManager.getBoolean("no_open_cb_if_close_744", true);
        this.noOpenCbIfCloseV2 = AbTestManager.getBoolean("no_open_cb_if_close_748", false);
        this.noOpenErrorCbInBack = AbTestManager.getBoolean("no_open_error_cb_in_back_751", false);
        this.inClosing = false;
        this.stateTracker = stateTracker;
    }

    /**
     * Returns the close latch for a "close" operation, and null for every other type and for any
     * operation added after disposal.
     */
    public CountDownLatch addOperation(Operation operation) {
        // After disposal, a live camera thread gets the operation parked with executeTime -1: it
        // is never posted and gets no callback until a flush. A dead thread flushes the queue
        // instead and fails this operation at once, with no callback for open.
        if (disposed.get()) {
            this.lock.lock();
            if (isCameraThreadAlive()) {
                Logger2.debug(tag, "addAnOperation(): Disposed! addAnOperation never executed:" + operation.name);
                operation.executeTime = -1;
                operations.add(operation);
            } else {
                removeAllOperationsWhenThreadDead();
                Logger2.debug(tag, "addAnOperation(): NOT ALIVE! addAnOperation fail:" + operation.name);
                if (!SafeCollections.isEqual("open", operation.type)) {
                    dispatchCallback(operation, false, 0, true);
                }
                stateTracker.releaseCall(operation.name);
            }
            this.lock.unlock();
            return null;
        }

        this.lock.lock();
        // inClosing is set before the queue is pruned, so any open operation that completes while
        // this close is pending gets no callback when noOpenCbIfClose is on.
        if (isClosingOperation(operation.type)) {
            inClosing = true;
            Logger2.info("AtomicOperationTool", "addAnOperation: %s removeUnImportantOperations2", operation.type);
            deleteUnExecutedOperations();
        }
        // The latch is created before the entry is queued, so the latch this method returns is the
        // same one that removeOperation or a flush counts down.
        if (SafeCollections.isEqual("close", operation.type)) {
            operation.closeLatch = new CountDownLatch(1);
        }
        Logger2.info(tag, "addAnOperation: " + operation.name);
        operations.add(operation);
        // Disposal is flagged only after the finalDispose itself is queued, so it still runs;
        // later adds take the disposed branch.
        if (SafeCollections.isEqual("finalDispose", operation.type)) {
            disposed.set(true);
        }
        Logger2.info(tag, "addAnOperation: checkAndexecuteAnOperation");
        // Posts nothing if the head has already started. For example, with [open (running)],
        // adding a switch only queues it; it runs once open is removed.
        checkAndExecuteOperation();
        this.lock.unlock();
        return operation.closeLatch;
    }

    public boolean isClosingOperation(String type) {
        return SafeCollections.isEqual("close", type) || SafeCollections.isEqual("finalDispose", type);
    }

    /**
     * Called when an operation's task completes. Tries to start the next head even when the name
     * is not found, as happens when a blocked operation reports back after its timeout already
     * dropped it.
     */
    public void removeOperation(String operationName, boolean isSuccess, int errorCode, boolean isCameraThreadDead) {
        if (operationName == null) {
            return;
        }

        this.lock.lock();
        Operation removeOperation = null;
        long removeTime = SystemClock.elapsedRealtime();
        for (int i = 0; i < SafeCollections.size(operations); i++) {
            if (SafeCollections.isEqual(SafeCollections.get(operations, i).name, operationName)) {
                removeOperation = SafeCollections.get(operations, i);
                operations.remove(i);
                if (isClosingOperation(removeOperation.type)) {
                    inClosing = false;
                }
                dispatchCallback(removeOperation, isSuccess, errorCode, isCameraThreadDead);
                Logger2.info(tag, "removeAnOperation at index " + i + " with execute cost " + (removeTime - removeOperation.executeTime) + ": " + removeOperation.name + "|" + isSuccess);

                if (removeOperation.closeLatch != null) {
                    removeOperation.closeLatch.countDown();
                }
                // Entries are flushed with failure callbacks right after finalDispose completes,
                // instead of each running in turn.
                if (SafeCollections.isEqual("finalDispose", removeOperation.type)) {//立刻释放所有操作
                    removeAllOperationsWhenThreadDead();
                }
                break;
            }
        }
        if (removeOperation == null) {
            Logger2.info(tag, "removeAnOperation not found: " + operationName + "|unKnown|" + isSuccess);
        }

        checkAndExecuteOperation();
        this.lock.unlock();
    }

    private boolean isCameraThreadAlive() {
        return cameraHandler != null && cameraHandler.getLooper().getThread().isAlive();
    }

    /**
     * executeTime is set while the lock is held and before posting, so a second call sees a
     * non-zero value and never posts the same head twice.
     */
    private void checkAndExecuteOperation() {
        if (!isCameraThreadAlive()) {
            removeAllOperationsWhenThreadDead();
        } else {
            if (SafeCollections.size(operations) > 0 && SafeCollections.get(operations, 0).executeTime == 0) {
                SafeCollections.get(operations, 0).executeTime = SystemClock.elapsedRealtime();
                long delay = SafeCollections.get(operations, 0).executeTime - SafeCollections.get(operations, 0).createTime;
                Logger2.info(tag, "execute operation with delay  " + delay + ": " + SafeCollections.get(operations, 0).name);
                if (cameraHandler != null) {
                    cameraHandler.post("AtomicOperationTool#checkAndexecuteAnOperation", SafeCollections.get(operations, 0).task);
                }
            }
        }
    }

    /**
     * Each entry other than finalDispose is removed; its latch is released so waiters do not hang.
     * It gets a posted failure callback (open gets none), and its call is released on
     * stateTracker. finalDispose entries stay queued.
     */
    private void removeAllOperationsWhenThreadDead() {

        if(!this.operations.isEmpty()){
            Logger2.info(tag, "removeAllOperationWhenCameraThreadDead");
            for (Iterator<Operation> it = SafeCollections.iterator(operations); it.hasNext(); ) {
                AtomicOperationTool.Operation operation = it.next();
                if (SafeCollections.isEqual("finalDispose", operation.type)) {
                    continue;
                }

                if (operation.closeLatch != null) {
                    operation.closeLatch.countDown();
                }
                if (!SafeCollections.isEqual("open", operation.type)) {
                    dispatchCallback(operation, false, 0, false);
                }
                stateTracker.releaseCall(operation.name);
                it.remove();
            }
        }
    }

    /**
     * Keeps close and finalDispose entries. Started entries are marked blocked, and entries not
     * yet started (executeTime 0 or -1) are failed and removed. For example, [switch (running),
     * open, restart] plus a close becomes [switch (blocked), close].
     */
    private void deleteUnExecutedOperations() {
        if (SafeCollections.size(operations) > 0) {
            Logger2.info(tag, "deleteUnExecutedOperations2");
            for (Iterator<Operation> it = SafeCollections.iterator(operations); it.hasNext(); ) {
                Operation operation = it.next();
                if (!isClosingOperation(operation.type)) {
                    if (operation.executeTime > 0) {
                        Logger2.info(tag, "mark  block operation " + operation.name);
                        operation.blocked = true;
                        // One timeout is posted for each blocked entry. A later timeout that finds
                        // no blocked head only re-checks the head.
                        callbackHandler.postDelayed("AtomicOperationTool#removeBlockAndExecuteOne", () -> onBlockTimeout(), maxBlockTime);
                    } else {
                        Logger2.info(tag, "remove unimportant operation 2 " + operation.name);
                        if (!SafeCollections.isEqual("open", operation.type)) {
                            dispatchCallback(operation, false, 0, false);
                        }
                        stateTracker.releaseCall(operation.name);
                        it.remove();
                    }
                }
            }
        }
    }

    private void onBlockTimeout() {
        removeBlockAndExecuteOne();
    }

    /**
     * Runs on the callback handler and takes the lock itself. Removes only the leading run of
     * blocked entries, stopping at the first one that is not blocked, and ends their calls with
     * finishCall rather than releaseCall. It then posts the new head if that head has not started.
     */
    private void removeBlockAndExecuteOne() {
        if (!this.isCameraThreadAlive()) {
            this.lock.lock();
            removeAllOperationsWhenThreadDead();
            this.lock.unlock();
        } else {
            this.lock.lock();
            for (Iterator<Operation> it = SafeCollections.iterator(operations); it.hasNext(); ) {
                Operation operation = it.next();
                if (operation.blocked) {
                    if (!SafeCollections.isEqual("open", operation.type)) {
                        dispatchCallback(operation, false, 0, false);
                    }
                    stateTracker.finishCall(operation.name);
                    Logger2.info(tag, "remove block operation " + operation.name);
                    it.remove();
                } else {
                    break;
                }
            }

            if (SafeCollections.size(operations) > 0 && SafeCollections.get(operations, 0).executeTime == 0) {
                SafeCollections.get(operations, 0).executeTime = SystemClock.elapsedRealtime();
                long delay = SafeCollections.get(operations, 0).executeTime - SafeCollections.get(operations, 0).createTime;
                Logger2.info(tag, "removeBlockAndExecuteOne execute operation with delay  " + delay + ": " + SafeCollections.get(operations, 0).name);
                if (cameraHandler != null) {
                    cameraHandler.post("AtomicOperationTool#removeBlockAndExecuteOne", SafeCollections.get(operations, 0).task);
                }
            }
            this.lock.unlock();
        }
    }

    /**
     * Chooses the listener call by type. The open check uses this tool's inClosing as it stands at
     * dispatch time. finalDispose and unknown types produce no callback.
     */
    private void dispatchCallback(Operation operation, boolean isExecuteSuccess, int errorCode, boolean isThreadDead) {
        if (operation == null) {
            return;
        }
        Logger2.info(tag, "dealWithCallback: name = %s", operation.name);
        Runnable callbackTask = null;
        String issue = null;
        if (SafeCollections.isEqual("open", operation.type)) {//open
            Logger2.debug(tag, "dealWithCallback: noOpenCbIfClose = %b, inClosing: %b ", noOpenCbIfClose, inClosing);
            if (!(noOpenCbIfClose && inClosing)){
                if (operation.openListener != null) {
                    callbackTask = () -> dispatchOpenCallback(operation, isExecuteSuccess, operation, errorCode);
                    issue = "AtomicOperationTool#onOpenFinish";
                }
            }

        } else if (SafeCollections.isEqual("close", operation.type)) {//close
            // Cleared here as well as in removeOperation, so the flag resets even when the close
            // has no listener.
            inClosing = false;
            // With the V2 flag on, a close callback is always posted, since notifyCameraClosed
            // also resets the tracker's closing state and copes with a missing listener.
            if (noOpenCbIfCloseV2){
                callbackTask = () -> notifyCameraClosed(operation);
            } else if (operation.closeListener != null) {
                callbackTask = () -> notifyCameraClosedForced(operation);
            }
            issue = "AtomicOperationTool#onCloseFinish";
        } else if (SafeCollections.isEqual("switch", operation.type)) {
            if (operation.switchListener != null) {
                callbackTask = () -> notifySwitch(isExecuteSuccess, operation, errorCode);
                issue = "AtomicOperationTool#onSwitchFinish";
            }
        } else if (SafeCollections.isEqual("changeSize", operation.type)) {
            if (operation.previewSizeListener != null) {
                callbackTask = () -> notifyPreviewSizeChanged(isExecuteSuccess, operation, errorCode);
                issue = "AtomicOperationTool#onChangeSizeFinish";
            }
        } else if (SafeCollections.isEqual("restart", operation.type)) {
            if (operation.restartListener != null) {
                callbackTask = () -> notifyRestart(isExecuteSuccess, operation, errorCode);
                issue = "AtomicOperationTool#onRestartFinish";
            }
        }


        if (callbackTask != null) {
            // addOperation's dead-thread branch passes true here, so those callbacks run
            // synchronously on the adding thread while the lock is held.
            if (isThreadDead || operation.runDirectly) {//直接执行，否则投递到回调线程
                callbackTask.run();
            } else {
                callbackHandler.post(issue, callbackTask);
            }
        }
    }


    /**
     * Runs later than dispatchCallback, usually on the callback thread. Its V2 check reads
     * stateTracker.inClosing at callback time, not this tool's flag. A failure while the app is in
     * the background is either suppressed or reported with the fixed code 6 instead of errorCode.
     */
    private void dispatchOpenCallback(Operation operation, boolean isExecuteSuccess, Operation finalOperation, int errorCode) {
        Logger2.info(tag, "dealWithCallback: %s, noOpenCbIfCloseV2 = %b, inClosing: %b", operation.name, noOpenCbIfCloseV2, stateTracker.inClosing);
        if (noOpenCbIfCloseV2 && stateTracker.inClosing) {
            Logger2.debug(tag, "dealWithCallback: in closing no open cb");
            return;
        }
        if (isExecuteSuccess) {
            Logger2.info(tag, "dealWithCallback mExternOpenListener.onCameraOpened()");
            finalOperation.openListener.onCameraOpened();
        } else {
            Logger2.error(tag, "dealWithCallback mExternOpenListener.onCameraOpenError(), %d", errorCode);

            if (!ForegroundChecker.isForeground()) {
                Logger2.error(tag, "dealWithCallback onCameraOpenError case background, ab: %b", noOpenErrorCbInBack);
                if (noOpenErrorCbInBack) {
                    return;
                } else {
                    finalOperation.openListener.onCameraOpenError(6);
                }
            } else {
                finalOperation.openListener.onCameraOpenError(errorCode);
            }
        }
    }


    /**
     * Clears the tracker's closing state before notifying, so open callbacks that run afterwards
     * under the V2 flag are no longer suppressed.
     */
    private void notifyCameraClosed(Operation operation) {
        stateTracker.inClosing = false;
        Logger2.info(tag, "dealWithCallback mExternCloseListener.onCameraClosed()");
        if (operation.closeListener != null) {
            operation.closeListener.onCameraClosed();
        }
    }

    /**
     * Requires a non-null closeListener, which dispatchCallback checks before choosing this path.
     */
    private void notifyCameraClosedForced(Operation operation) {
        Logger2.info(tag, "dealWithCallback mExternCloseListener.onCameraClosed()");
        operation.closeListener.onCameraClosed();
    }


    /**
     * errorCode is passed to the success callback as well as to the error callback.
     */
    private void notifySwitch(boolean isExecuteSuccess, Operation finalOperation, int errorCode) {
        if (isExecuteSuccess) {
            Logger2.info(tag, "dealWithCallback mExternSwitchListener.onCameraSwitched()");
            finalOperation.switchListener.onCameraSwitched(errorCode);
        } else {
            Logger2.info("AtomicOperationTool", "dealWithCallback mExternSwitchListener.onCameraSwitchError()");
            finalOperation.switchListener.onCameraSwitchError(errorCode);
        }
    }

    /**
     * The listener receives the same call for both outcomes; only errorCode and the log line
     * differ.
     */
    private static void notifyPreviewSizeChanged(boolean isExecuteSuccess, Operation finalOperation, int errorCode) {
        if (isExecuteSuccess) {
            Logger2.info("AtomicOperationTool", "dealWithCallback mExternalChangePreviewSizeListener.onPreviewSizeChanged()");
            finalOperation.previewSizeListener.onPreviewSizeChange(errorCode);
        } else {
            Logger2.info("AtomicOperationTool", "dealWithCallback mExternalChangePreviewSizeListener.onPreviewSizeChangeError()");
            finalOperation.previewSizeListener.onPreviewSizeChange(errorCode);
        }
    }

    /**
     * Success calls onStart with no arguments, and failure calls onStartValue with errorCode.
     */
    private static void notifyRestart(boolean isExecuteSuccess, Operation finalOperation, int errorCode) {
        if (isExecuteSuccess) {
            Logger2.info("AtomicOperationTool", "dealWithCallback mExternalRestartListener.onCameraRestarted()");
            finalOperation.restartListener.onStart();
        } else {
            Logger2.info("AtomicOperationTool", "dealWithCallback mExternalRestartListener.onCameraRestartError()");
            finalOperation.restartListener.onStartValue(errorCode);
        }
    }
}
