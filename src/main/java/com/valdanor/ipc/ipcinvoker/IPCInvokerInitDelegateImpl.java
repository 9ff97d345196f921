/*
 * Configures the IPC invoker library through the two hooks it overrides. The first hook hands a
 * monitor, a log printer, an executor factory, a type transfer and an exception handler to the
 * parameter object it receives. The second pairs each of two services' process names with its
 * service class. The executor factory sends each invoker thread to one of two shared pools, chosen
 * by the thread's name, and wraps every task before submitting it.
 */
package com.valdanor.ipc.ipcinvoker;

import android.content.Context;

import cc.suitalk.ipcinvoker.a.b_2;
import cc.suitalk.ipcinvoker.a.g;
import cc.suitalk.ipcinvoker.i_2;

import com.valdanor.core.log.Logger2;
import com.valdanor.ipc.ipcinvoker.service.MainProcessIPCService;
import com.valdanor.ipc.ipcinvoker.service.TitanProcessIPCService;
import com.valdanor.pinduoduo.ipc.invoker.impl.IPCInvokerExceptionHandler;
import com.valdanor.pinduoduo.ipc.invoker.impl.IPCInvokerLogPrinter;
import com.valdanor.pinduoduo.ipc.invoker.impl.IPCInvokerMonitor;
import com.valdanor.pinduoduo.ipc.invoker.impl.IPCInvokerTypeTransfer;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Executor;

public class IPCInvokerInitDelegateImpl extends b_2 {

  @Override
  public void a(g initParams) {
    initParams.a(new IPCInvokerMonitor());

    if (i_2.c()) {
      initParams.a(1);
    }
    initParams.a(new IPCInvokerLogPrinter());
    Logger2.info("IPC.IPCInvokerInitDelegateImpl", "onInitialize");
    initParams.a(IPCInvokerInitDelegateImpl::createExecutor);
    initParams.a(new IPCInvokerTypeTransfer(""));

    initParams.a(new IPCInvokerExceptionHandler());
  }

  /**
   * Example: "IPCInvoker#TP-Thread-S-2" gets the IPCInvokerS pool, while null or any other name
   * gets IPCInvokerC.
   */
  private static Executor createExecutor(String threadName) {
    // Pick the thread pool by the invoker thread's name prefix.
    SubThreadBiz subThreadBiz = threadName == null || !threadName.startsWith("IPCInvoker#TP-Thread-S-") ? SubThreadBiz.IPCInvokerC : SubThreadBiz.IPCInvokerS;

    // The pool is looked up once per created executor and captured by the returned lambda, so
    // every task from that executor goes to the same pool.
    SmartExecutor executor = ThreadPool.getInstance().getSmartExecutor(subThreadBiz);

    return runnable -> executeOn(executor, runnable);
  }

  private static void executeOn(SmartExecutor executor, final Runnable runnable) {
    // Each task is submitted under the fixed name "IPCInvoker#execute", wrapped as a NoLogRunnable
    // that runs the original task on the pool thread.
    executor.execute("IPCInvoker#execute", (NoLogRunnable) () -> runDirectly(runnable));
  }

  private static void runDirectly(Runnable runnable) {
    runnable.run();
  }

  @Override
  public void b(g injectTransactionParams) {
    Context context = i_2.a();

    // Both process names come from the same context; the Titan one ends in ":titan" and is cached
    // after its first computation.
    String mainProcessServiceName = MainProcessIPCService.getProcessName(context);

    injectTransactionParams.a(mainProcessServiceName, MainProcessIPCService.class);

    injectTransactionParams.a(TitanProcessIPCService.getProcessName(context), TitanProcessIPCService.class);
  }
}
