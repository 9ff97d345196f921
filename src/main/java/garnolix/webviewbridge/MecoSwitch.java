package garnolix.webviewbridge;

import meco.core.MecoCoreManager;

/**
 * Meco views are built only while the Meco kernel is loaded in this process.
 */
class MecoSwitch {

    static boolean isEnabled() {
        return MecoCoreManager.getInstance().isCoreLoaded();
    }
}
