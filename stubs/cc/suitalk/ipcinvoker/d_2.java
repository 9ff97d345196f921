package cc.suitalk.ipcinvoker;

/**
 * Stand-in for IPCInvoker's async task (IPCAsyncInvokeTask), which no registry serves: runs in
 * the target process and answers through the callback.
 */
public interface d_2<InputType, ResultType> {
    void invoke(InputType data, g_2<ResultType> callback);
}
