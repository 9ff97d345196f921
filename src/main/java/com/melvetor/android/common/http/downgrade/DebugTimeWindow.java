package com.melvetor.android.common.http.downgrade;

/**
 * A downgrade time window set for debugging; start and end in milliseconds, both inclusive.
 */
class DebugTimeWindow {
    boolean enabled;
    long start;
    long end;
}
