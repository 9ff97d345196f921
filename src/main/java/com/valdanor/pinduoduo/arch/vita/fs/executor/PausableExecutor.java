/*
 * Contract for an executor whose queued work can be held back by pause and released by resume,
 * with isPaused reporting the current state.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

public interface PausableExecutor {

    void pause();

    void resume();

    boolean isPaused();
}
