/*
 * Single no-argument callback that signals a piece of work is done.
 */
package com.valdanor.deliver.assignment.listener;

public interface DoneCallback {
    void onDone();
}
