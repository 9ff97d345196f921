package cc.suitalk.ipcinvoker.event;

/**
 * Stand-in for IPCInvoker's event registerer (IPCObservable), which no registry serves: watches
 * the channel named by a dispatcher class in a process (here always this one).
 */
public class c<EventType> {
    private final Class<?> channel;

    public c(String process, Class<? extends a_2<EventType>> channel) {
        this.channel = channel;
    }

    public void a(d<EventType> observer) {
        a_2.register(channel, observer);
    }
}
