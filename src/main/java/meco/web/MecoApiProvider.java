/*
 * Supplies the Meco web layer with host services: the kernel choice, thread scheduling, handler
 * creation, foreground and process state, and recording of loaded native libraries into the APM
 * context. getEnableMeco reads an experiment value and three auto-downgrade switches, and it
 * records the outcome in the downgradeState field, which later calls read and overwrite. Thread
 * work goes to the host ThreadPool under the Meco, Uno or component-specific business tags. The
 * class is a lazily created singleton, but the package-private constructor also permits direct
 * instances.
 */
package meco.web;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.meco.base.WebViewType;
import com.android.meco.base.provider.ApiProvider;
import com.android.meco.base.provider.ThreadExecutor;
import com.valdanor.pinduoduo.lifecycle.LifecycleManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.melvetor.android.common.build.ProcessState;
import com.valdanor.core.log.Logger2;
import meco.core.fs.ComponentPaths;

import java.util.Map;

import meco.logger.MLog;

public class MecoApiProvider implements ApiProvider {

    private enum DowngradeState { NONE, MECO_DOWNGRADE_TO_SYS, MECO_DOWNGRADE_TO_SYS_AND_DELETE, MECO_RENDER_DOWNGRADE_TO_SYS, SYS_MONIKA }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile MecoApiProvider instance;

    /**
     * Starts at NONE and is only assigned non-NONE values afterwards, so once getEnableMeco has
     * chosen a downgrade, every later call returns false.
     */
    private DowngradeState downgradeState = DowngradeState.NONE;

    public static MecoApiProvider getInstance() {
        if (instance == null) {
            synchronized (MecoApiProvider.class) {
                if (instance == null) {
                    instance = new MecoApiProvider();
                }
            }
        }
        return instance;
    }

    MecoApiProvider() {

    }

    @Override
    public boolean getEnableMeco() {
        // Meco is enabled only when the experiment yields exactly "MECO"; the fallback passed in
        // is also "MECO".
        boolean isMeco = TextUtils.equals(MecoConfigDelegateWithDefault.getInstance().getMonikaExpValue("ab_webview_kernel_5570", "MECO"), "MECO");
        if (!isMeco) {
            downgradeState = DowngradeState.SYS_MONIKA;
        } else {
            // The switches are checked in priority order: delete first, then plain downgrade, then
            // render process, and only the first match sets the state. The delete and render cases
            // also mark the installed component illegal via ComponentPaths and log whether that
            // succeeded.
            if (AutoDowngradeManager.getInstance(AutoDowngradeManager.DowngradeComponent.MECO_DELETE).isDowngraded()) {
                boolean res = ComponentPaths.markComponentIllegal(NewBaseApplication.getContext());
                Logger2.i("MecoApiProviderImpl", "getEnableMeco, disable meco by meco downgrade to sys and mark component illegal, res: %b", res);
                downgradeState = DowngradeState.MECO_DOWNGRADE_TO_SYS_AND_DELETE;
            } else if (AutoDowngradeManager.getInstance(AutoDowngradeManager.DowngradeComponent.MECO).isDowngraded()) {
                Logger2.i("MecoApiProviderImpl", "getEnableMeco, disable meco by meco downgrade to sys");
                downgradeState = DowngradeState.MECO_DOWNGRADE_TO_SYS;
            } else if (AutoDowngradeManager.getInstance(AutoDowngradeManager.DowngradeComponent.MECO_RENDER_PROCESS).isDowngraded()) {
                boolean res = ComponentPaths.markComponentIllegal(NewBaseApplication.getContext());
                Logger2.i("MecoApiProviderImpl", "getEnableMeco, disable meco by meco render downgrade to sys and mark component illegal, res: %b", res);
                downgradeState = DowngradeState.MECO_RENDER_DOWNGRADE_TO_SYS;
            }
        }

        return downgradeState == DowngradeState.NONE;
    }

    @Override
    public ThreadExecutor getThreadExecutor() {
        // A new anonymous executor is created on each call; it keeps no state of its own and only
        // forwards work to ThreadPool.
        return new ThreadExecutor() {
            private void executeOnComponentUpdate(final String tag, Runnable runnable) {
                ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.MecoCompUpdate).execute(tag, runnable);
            }

            @Override
            public void runComponentTaskDelayed(final Runnable command, final String tag, long delayMillis) {
                // Wait on the Meco thread, then hand the task to the component update executor
                ThreadPool.getInstance().delayTask(ThreadBiz.Meco, tag, () -> {
                    executeOnComponentUpdate(tag, command);
                }, delayMillis);
            }

            @Override
            public void runDexOptimizerTask(Runnable runnable, String tag) {
                ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.MecoDexOptimizer).execute(tag, runnable);
            }

            @Override
            public void runBackgroundTaskDelayed(final Runnable command, final String tag, long delayMillis) {
                ThreadPool.getInstance().delayTask(ThreadBiz.Meco, tag, command, delayMillis);
            }

            @Override
            public void runUiTaskDelayed(final String tag, final Runnable runnable, long delayMillis) {
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Meco, tag, runnable, delayMillis);
            }
        };
    }

    @Override
    public void postOnWorkerThread(Runnable r, long delayMillis) {
        // The Uno worker handler receives the delay unchanged, under the fixed tag
        // Meco#postOnWorkerThread.
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Uno).postDelayed("Meco#postOnWorkerThread", r, delayMillis);
    }

    @Override
    public void onWebViewTypeSelected(WebViewType webViewType) {

    }

    @Override
    public boolean isForeground() {
        return LifecycleManager.getInstance().isForeground();
    }

    @Override
    public boolean isStartByUser() {
        return ProcessState.isPrimaryState();
    }

    @Override
    public void onInitialized() {

    }

    @Override
    public String getExtraInfo() {
        return "";
    }

    @Override
    public void putCustomKeys(Map<String, Object> keysMap) {

    }

    @Override
    public Handler createHandler(Looper looper) {
        // The handler is built on the caller's looper under the Meco business tag, and the
        // underlying Android Handler is returned.
        return HandlerBuilder.generate(ThreadBiz.Meco, looper).build().getOriginHandler();
    }

    @Override
    public void onSoLoaded(String soPath, String soName, String soUuid) {
        // The path is left out of the log line but passed to the APM context, which caches the
        // uuid by name and also records it with the path.
        Logger2.i("MecoApiProviderImpl", "soName: %s, soUuid: %s", soName, soUuid);
        ApmContext.getInstance().cacheSoUuid(soName, soUuid);
        ApmContext.getInstance().recordSoUuid(soPath, soName, soUuid);
    }

    @Override
    public void onMecoDowngradeToSystem() {
        MLog.w("MecoApiProviderImpl", "onMecoDowngradeToSystem");
    }
}
