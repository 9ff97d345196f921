package cc.suitalk.ipcinvoker;

/**
 * Stand-in for IPCInvoker's result callback (IPCInvokeCallback), which no registry serves.
 */
public interface g_2<ResultType> {
    void onCallback(ResultType result);
}
