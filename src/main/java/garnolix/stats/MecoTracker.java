package garnolix.stats;

import meco.core.MecoCoreManager;
import meco.logger.MLog;
import meco.statistic.idkey.impl.MecoInitReport;

/**
 * Tracks the end and the success of the Meco core init.
 */
public class MecoTracker {

    public static void onCoreInitEnd() {
        boolean loaded = MecoCoreManager.getInstance().isCoreLoaded();
        MecoInitReport.trackMecoLoadFinished(loaded, loaded ? null : "core_not_loaded");
    }

    public static void onCoreInitSuccess() {
        MLog.i("Meco.MecoTracker", "core init success, version %s", MecoCoreManager.getInstance().getCoreVersion());
    }
}
