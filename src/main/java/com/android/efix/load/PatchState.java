package com.android.efix.load;

/**
 * Single shared mutable holder for patch load state, reached through INSTANCE.
 */
final class PatchState {

  static final PatchState INSTANCE = new PatchState();

  /**
   * Boxed so that null can mean no value recorded yet. lastResult is true when the last load
   * succeeded; on a failure failedVersion holds the version that failed.
   */
  Boolean lastResult;
  Long failedVersion;

  boolean forceLoad;
  /**
   * Set when the patch jar could not be opened or parsed: the patch is unavailable.
   */
  boolean patchUnavailable;
  long startupCostTime;
  long totalTime;
  long loadCostTime;
  long classLoaderCostTime;
  long parseInfoCostTime;
  long newThreadCostTime;
  boolean preloadDone;
  boolean watchDogHit;
  boolean preMethodSuccess;
  long preMethodCostTime;
}
