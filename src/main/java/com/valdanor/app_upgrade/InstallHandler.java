package com.valdanor.app_upgrade;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Lets the app fill the install intent (data URI, permission flags) before the installer starts.
 */
public interface InstallHandler {
    void install(Context context, Intent intent, String type, File file, boolean isUpgrade);
}
