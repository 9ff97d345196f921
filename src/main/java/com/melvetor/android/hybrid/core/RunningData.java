package com.melvetor.android.hybrid.core;

/**
 * State a hybrid view keeps while its page runs.
 */
public class RunningData {
}
