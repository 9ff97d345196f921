/*
 * Keeps a process-wide list of weakly held lifecycle listeners and answers a background query from
 * CapabilityShell.
 */
package com.valdanor.pdd_av_foundation.lifecycle;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CapabilityShell;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLifecycle {
  public interface Listener {

  }

  /**
   * Weak references let listeners be collected, so owners must hold them strongly; each add
   * appends a new entry, even for the same listener. Iteration sees a snapshot.
   */
  private static CopyOnWriteArrayList<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();

  private volatile static int startCount = 0;

  private volatile static int stopCount = 0;

  public static void addListener(Listener listener) {
    WeakReference<Listener> weakReference = new WeakReference<>(listener);
    listeners.add(weakReference);
  }
  /**
   * Returns the isSupported() result from CapabilityShell unchanged and logs it only when it is
   * true.
   */
  public static boolean isAppBackground() {
    boolean isSupport= CapabilityShell.getInstance().isSupported();
    if(isSupport) {
      Logger2.info("AppLifecycle", "isAppBackground:" + isSupport);
    }

    return isSupport;
  }
}
