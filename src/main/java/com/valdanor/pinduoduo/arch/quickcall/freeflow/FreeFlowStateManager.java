/*
 * Holds one process-wide free-flow state and product string, and tells registered listeners when
 * either changes. updateFreeFlowState does not write the fields itself. It posts a task to the
 * handler from NetworkHandlerProvider, and that task compares the values, writes them and calls
 * the listeners. The getters read the fields directly. A refresh hook can be plugged in; the
 * default hook only logs a warning.
 */
package com.valdanor.pinduoduo.arch.quickcall.freeflow;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;

import java.util.concurrent.CopyOnWriteArrayList;

public class FreeFlowStateManager {
    final static private String LOG_TAG = "FreeFlowManager";
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    static private volatile FreeFlowStateManager sharedInstance;

    /**
     * Reads as UNKNOW with an empty product until the first posted update runs.
     */
    private FreeFlowStateEnmu freeFlowState = FreeFlowStateEnmu.UNKNOW;
    private String freeFlowProduct = "";

    private IForceRefreshFreeFlow forceRefreshImpl = new IForceRefreshFreeFlow() {
        @Override
        public void refreshFreeFlow() {
            Logger2.warn(LOG_TAG, "default refreshFreeFlow !");
        }
    };

    /**
     * Copy-on-write lets the update task iterate while other threads register or unregister,
     * without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<IFreeFlowStateListener> freeFlowStateListeners = new CopyOnWriteArrayList<>();

    public void setiForceRefreshFreeFlowImpl(IForceRefreshFreeFlow forceRefreshImpl) {
        // A null argument is ignored and the current hook is kept.
        if (forceRefreshImpl != null) {
            this.forceRefreshImpl = forceRefreshImpl;
        }
    }

    public static FreeFlowStateManager getInstance() {
        if (sharedInstance == null) {
            synchronized (FreeFlowStateManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new FreeFlowStateManager();
                }
            }
        }
        return sharedInstance;
    }

    public void registerFreeFlowStateListener(IFreeFlowStateListener listener) {
        // A listener that is already registered is not added again and takes the same error-log
        // branch as a null one.
        if (listener != null && !freeFlowStateListeners.contains(listener)) {
            Logger2.info(LOG_TAG, "registerFreeFlowStateListener:%s", listener.getClass().getName());
            freeFlowStateListeners.add(listener);
        } else {
            Logger2.error(LOG_TAG, "registerFreeFlowStateListener listener is null");
        }
    }

    public void unRegisterFreeFlowStateListener(IFreeFlowStateListener listener) {
        if (listener != null) {
            Logger2.info(LOG_TAG, "unRegisterFreeFlowStateListener:%s", listener.getClass().getName());
            freeFlowStateListeners.remove(listener);
        }
    }

    public FreeFlowStateEnmu isFreeFlow() {
        return freeFlowState;
    }

    public String getFreeFlowProduct() {
        return freeFlowProduct;
    }

    public void forceRefreshFreeFlow() {
        // Reads the field once into a local, so the null check and the call use the same hook.
        IForceRefreshFreeFlow impl = this.forceRefreshImpl;
        if (impl != null) {
            impl.refreshFreeFlow();
        }
    }

    public void updateFreeFlowState(final FreeFlowStateEnmu state, final String product) {
        // Applied asynchronously, so isFreeFlow() called right after this may still return the old
        // state.
        NetworkHandlerProvider.getHandler().post("FreeFlowStateManager#updateFreeFlowState", new Runnable() {
            @Override
            public void run() {
                // Nothing happens when both values are unchanged, and TextUtils.equals treats two
                // nulls as equal. For example, posting (FREEFLOW, "x") twice notifies listeners
                // only once.
                if ((freeFlowState == state) && TextUtils.equals(freeFlowProduct, product)) {
                    Logger2.info(LOG_TAG, "updateFreeFlowState false,state:%d product:%s", state.getValue(), product);
                    return;
                }
                freeFlowState = state;
                freeFlowProduct = product;
                // Listeners are called after both fields are written, so a getter called inside
                // the callback sees the new values.
                for (IFreeFlowStateListener listener : freeFlowStateListeners) {
                    if (listener != null) {
                        Logger2.info(LOG_TAG, "updateFreeFlowState true,state:%d product:%s", freeFlowState.getValue(), freeFlowProduct);
                        listener.onChangeFreeFlowState(freeFlowState, freeFlowProduct);
                    }
                }
            }
        });
    }

    /**
     * getValue() gives -1, 0 or 1, which the update log messages print.
     */
    public enum FreeFlowStateEnmu {
        UNKNOW(-1),
        NO_FREEFLOW(0),
        FREEFLOW(1);

        private int value;

        FreeFlowStateEnmu(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface IForceRefreshFreeFlow {
        void refreshFreeFlow();
    }

    public interface IFreeFlowStateListener {
        void onChangeFreeFlowState(FreeFlowStateEnmu stateEnmu, String freeFlowProduct);
    }
}
