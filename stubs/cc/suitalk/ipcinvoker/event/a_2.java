package cc.suitalk.ipcinvoker.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for IPCInvoker's event dispatcher (IPCDispatcher), which no registry serves. A
 * subclass names one event channel; b(event) reaches every observer registered for that class
 * through c. In one process that is a plain in-memory list.
 */
public abstract class a_2<EventType> {
    private static final Map<Class<?>, List<d>> observers = new HashMap<>();

    static void register(Class<?> channel, d observer) {
        synchronized (observers) {
            List<d> list = observers.get(channel);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(channel, list);
            }
            list.add(observer);
        }
    }

    @SuppressWarnings("unchecked")
    public void b(EventType event) {
        List<d> list;
        synchronized (observers) {
            List<d> registered = observers.get(getClass());
            if (registered == null) {
                return;
            }
            list = new ArrayList<>(registered);
        }
        for (d observer : list) {
            observer.onCallback(event);
        }
    }
}
