/*
 * Supplies the IPC invoker library with an application context and with the delegate that
 * configures it.
 */
package com.valdanor.ipc.ipcinvoker;

import android.content.Context;

import cc.suitalk.ipcinvoker.a.e;
import cc.suitalk.ipcinvoker.a.f;
import cc.suitalk.ipcinvoker.b_2;
import cc.suitalk.ipcinvoker.i_2;
import cc.suitalk.ipcinvoker.k.d;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class IPCInvokerInitPuppetImpl implements f {

  /**
   * Tries NewBaseApplication.getContext() first and falls back to i_2.b(). If both give null, it
   * throws IllegalStateException when b_2.a() is true and otherwise logs and returns null, so
   * callers must handle a null context.
   */
  @Override
  public Context a() {
    Context context = NewBaseApplication.getContext();

    if(context == null) {
      Logger2.warn("IPCInvoker.IPCInvokerInitPuppetImpl", "NewBaseApplication.getContext() got null.");
      context = i_2.b();
      if(context == null) {
        boolean isDebug = b_2.a();
        if(isDebug) {
          throw new IllegalStateException("IPCInvokeLogic.getApplicationContext() got null.");
        }
        else {
          Logger2.warn("IPCInvoker.IPCInvokerInitPuppetImpl", "IPCInvokeLogic.getApplicationContext() got null.");
        }
      }
    }
    return context;
  }

  /**
   * Builds a fresh IPCInvokerInitDelegateImpl on every call; the delegate keeps no fields.
   */
  @Override
  public e b() {
    d.a("IPCInvoker.IPCInvokerInitPuppetImpl", "getInitDelegate");
    return new IPCInvokerInitDelegateImpl();
  }
}
