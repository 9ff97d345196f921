package com.android.efix.load;

/**
 * Single shared mutable holder for patch load state, reached through INSTANCE.
 */
final class PatchState {

  static final PatchState INSTANCE = new PatchState();

  /**
   * Boxed so that null can mean no value recorded yet.
   */
  Boolean lastResult;
  Long lastUpdateTime;

  boolean forceLoad;
  boolean loaded;
  long startupTime;
  long totalTime;
  long startTime;
  long preloadTime;
  long loadTime;
  long elapsedTime;
  boolean preloadDone;
}
