/*
 * Names the Titan IPC service's process as the app package name plus ":titan", computed once and
 * kept in a static field.
 */
package com.valdanor.ipc.ipcinvoker.service;

import android.content.Context;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.BaseIPCService;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class TitanProcessIPCService extends BaseIPCService {

  private static String processName;

  @Override
  public String a() {
    return getProcessName(this);
  }

  /**
   * The first call fills the cache, e.g. package "com.sample.app" gives "com.sample.app:titan";
   * later calls return the cached name whatever context they get.
   */
  public static String getProcessName(Context context) {
    if(TextUtils.isEmpty(processName)) {
      processName = SafeCollections.getPackageName(context) + ":titan";
    }
    return processName;
  }
}
