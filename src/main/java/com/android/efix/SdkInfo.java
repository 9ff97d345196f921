/*
 * Device API level as text, and the process scope names.
 */
package com.android.efix;

import android.os.Build;

public class SdkInfo {

    public static final String SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);
    public static final String PROCESS_SCOPES[] = {"all", "main"};
}
