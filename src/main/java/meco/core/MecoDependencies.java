package meco.core;

import com.android.a.a.b.c;
import com.android.meco.base.provider.ApiProvider;

import java.util.Map;

import meco.logger.MLog;

/**
 * Host services as the kernel reaches them, over the ApiProvider the host handed to WebViewBridge.
 */
public class MecoDependencies {
    private final ApiProvider apiProvider;

    MecoDependencies(ApiProvider apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Config (a) and experiment (b) values of the host.
     */
    public com.android.a.a.a.a_2 getConfigProvider() {
        return MecoCoreManager.getInstance().getAbConfig();
    }

    public HostDelegate getHostDelegate() {
        return new HostDelegate();
    }

    public KernelObserver getKernelObserver() {
        return new KernelObserver();
    }

    /**
     * a(): app in foreground; b(): host thread pool; c(): process started by the user; a(Map):
     * custom crash keys.
     */
    public class HostDelegate {

        public boolean a() {
            return apiProvider.isForeground();
        }

        public c b() {
            return new c() {
                @Override
                public void b(Runnable task, String name, long delayMillis) {
                    apiProvider.getThreadExecutor().runBackgroundTaskDelayed(task, name, delayMillis);
                }
            };
        }

        public boolean c() {
            return apiProvider.isStartByUser();
        }

        public void a(Map<String, Object> info) {
            apiProvider.putCustomKeys(info);
        }
    }

    public class KernelObserver {

        /**
         * Called when the process falls back from the Meco kernel to the system one.
         */
        public void onFallbackToSystem() {
            MLog.w("Meco.MecoDependencies", "onFallbackToSystem");
            apiProvider.onMecoDowngradeToSystem();
        }
    }
}
