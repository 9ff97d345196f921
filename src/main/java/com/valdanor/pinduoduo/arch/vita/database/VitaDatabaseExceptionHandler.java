/*
 * Forwards a database exception to the database provider from VitaContext, whose handleException
 * decides what to do with it.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class VitaDatabaseExceptionHandler {
  private static final String TAG = "Vita.VitaDatabaseExceptionHandler";

  public static void reportException(Exception exception) {
    VitaContext.getModuleProvider().getDatabase()
        .handleException(exception);
  }
}
