package com.valdanor.app_upgrade;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;

import java.util.Map;

/**
 * App-upgrade events: -1 request failed, 1 check result, 2 before the dialog, 3 confirm, 4 cancel,
 * 5 download done. Returning true consumes the event.
 */
public interface UpgradeListener {
    boolean onAppUpgradeEvent(int event, AppUpgradeInfo info, Map configParams);
}
