/*
 * Gates event reporting: reporting is enabled only when AppPackageUtil.isDeliverApp() is true,
 * allowed in a process only if that process matches the running application's, and open to every
 * biz.
 */
package com.valdanor.foundation.basekit.event;

import android.app.PddActivityThread;

import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.foundation.basekit.config.AppPackageUtil;
import com.valdanor.pinduoduo.event.gate.EventSwitchService;

public class EventPermissionChecker implements EventSwitchService {
    @Override
    public boolean isEnabled() {
        return AppPackageUtil.isDeliverApp();
    }

    @Override
    public boolean isAllowed(String process) {
        return ProcessUtil.matchesProcess(PddActivityThread.getApplication(), process);
    }

    @Override
    public boolean isEnabledFor(String biz) {
        // No per-biz filtering: every biz is enabled.
        return true;
    }
}
