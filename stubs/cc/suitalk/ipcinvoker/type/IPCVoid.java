package cc.suitalk.ipcinvoker.type;

/**
 * Stand-in for IPCInvoker's empty result type, which no registry serves.
 */
public final class IPCVoid {
    private static final IPCVoid INSTANCE = new IPCVoid();

    private IPCVoid() {
    }

    public static IPCVoid a() {
        return INSTANCE;
    }
}
