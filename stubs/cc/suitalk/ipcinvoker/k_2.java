package cc.suitalk.ipcinvoker;

import android.content.ServiceConnection;

/**
 * Stand-in for IPCInvoker's entry point, which no registry serves. The app runs here as one
 * process: every target process is this one, so there is no service to bind and a task runs
 * in place.
 */
public class k_2 {
    /**
     * Connects to the target process; in one process there is nothing to bind, so it always
     * succeeds without a service callback.
     */
    public static boolean a(String process, ServiceConnection connection) {
        return true;
    }

    /**
     * Runs the task with data off the caller's thread and hands its result to callback.
     */
    public static <InputType, ResultType> void a(String process, InputType data,
            Class<? extends d_2<InputType, ResultType>> taskClass, g_2<ResultType> callback) {
        o.a(process).a(taskClass).b(data).<ResultType>a((ResultType) null).a(false, callback).a();
    }
}
