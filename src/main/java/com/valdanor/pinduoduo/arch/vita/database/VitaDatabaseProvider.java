/*
 * Extends the DAO accessors with explicit opening and exception handling.
 */
package com.valdanor.pinduoduo.arch.vita.database;

public interface VitaDatabaseProvider extends SafeDaoProvider {
  void ensureOpen();

  void handleException(Exception exception);
}
