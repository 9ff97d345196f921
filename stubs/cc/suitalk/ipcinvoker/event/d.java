package cc.suitalk.ipcinvoker.event;

/**
 * Stand-in for IPCInvoker's event observer (IPCObserver), which no registry serves.
 */
public interface d<EventType> {
    void onCallback(EventType event);
}
