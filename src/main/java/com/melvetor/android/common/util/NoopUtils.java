/*
 * Accepts an event report and drops it, since reportEvent does nothing.
 */
package com.melvetor.android.common.util;

import android.content.Context;

public class NoopUtils {

    public static void reportEvent(Context context, String logType){}

}
